package br.com.meldaria.modelcore.comercial.util.print.repository;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.comercial.util.print.converter.PrintConversionService;
import br.com.meldaria.modelcore.comercial.util.print.helpers.PrintMappingParser;
import br.com.meldaria.modelcore.comercial.util.print.helpers.PrintServiceLogger;
import br.com.meldaria.modelcore.comercial.util.print.model.Printer;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.sps.enumeration.DocType;
import br.com.meldaria.sps.print.PrintServerLocation;
import br.com.meldaria.sps.print.PrinterLocation;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.ejb.FinderException;

/**
 * O repository responsável por gerenciar as informações de impressoras e de servidores de impressão.
 */
public class PrinterRepository {

	/**
	 * Salva a entidade de Impressora Substituta (ImpressoraSubstituta do Instance UI).
	 * 
	 * @param codUsuLogado
	 *            O código do usuário logado
	 * @param printerName
	 *            O nome original da impressora
	 * @param printerUri
	 *            O a URI da impressora substituta que será usada
	 * @param docType
	 *            O tipo de documento para qual o relatório da impressora substituta será usado
	 */
	public void saveSubstitutePrinter(final BigDecimal codUsuLogado, final String printerName,
			final String printerUri, final DocType docType) throws Exception {
		final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

		// This is an update-or-insert keyed by user, original printer name and document type. The
		// key values are given in the same order as the CODUSU, ORIGINALPRINTERNAME and TIPODOC
		// fields set on insert below; keep the two aligned. Only a FinderException leads to an
		// insert; any other error on the update path propagates as thrown.
		try {
			// Primeiro tenta atualizar uma possivel ImpressoraSubstituta existente no banco
			final PersistentLocalEntity entity = entityFacade.findEntityByPrimaryKey(
					"ImpressoraSubstituta", new Object[] { codUsuLogado, printerName, docType.toString() });

			final DynamicVO vo = (DynamicVO) entity.getValueObject();
			// On an existing row only PRINTERURI changes.
			vo.setProperty("PRINTERURI", printerUri);
			entity.setValueObject((EntityVO) vo);

		} catch (final FinderException f) {
			// Não existe uma ImpressoraSubstituta salva no DB - salva uma nova ImpressoraSubstituta
			try {
				final DynamicVO substitutePrinterVO = (DynamicVO) entityFacade
						.getDefaultValueObjectInstance("ImpressoraSubstituta");
				substitutePrinterVO.setProperty("CODUSU", codUsuLogado);
				substitutePrinterVO.setProperty("ORIGINALPRINTERNAME", printerName);
				substitutePrinterVO.setProperty("PRINTERURI", printerUri);
				substitutePrinterVO.setProperty("TIPODOC", docType.toString());
				entityFacade.createEntity("ImpressoraSubstituta",
						(EntityVO) substitutePrinterVO);
			} catch (final Exception e) {
				// Insert failures are wrapped in IllegalStateException, and the earlier
				// FinderException is not chained.
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Atualiza as informações de status de uma impressora.
	 * 
	 * @param printer
	 *            A impressora em que serão atualizados os dados no banco de dados.
	 */
	public void updatePrinterStatus(final Printer printer) {
		try {
			final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			final PersistentLocalEntity entity = entityFacade.findEntityByPrimaryKey(
					"Impressora", printer.getNuPrinter());

			final DynamicVO jobVO = (DynamicVO) entity.getValueObject();

			final Map<String, Object> map = new HashMap<String, Object>();
			map.put("STATUS", printer.getStatus());
			// Only STATUS and DHSTATUS are changed. A null status date throws here and surfaces as
			// IllegalStateException.
			map.put("DHSTATUS", new Timestamp(printer.getDhStatus().getTime()));

			// Atualiza as informações do repositório
			ValueObjectManager.getSingleton().updateValueObject(jobVO, map);
			entity.setValueObject((EntityVO) jobVO);
		} catch (final Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Varifica se o usuário tem acesso à impressora especificada
	 * 
	 * @param codUsu
	 *            O código do usuário
	 * @param printerLocation
	 *            A localização da impressora
	 * @return Se o usuário tem acesso à impressora.
	 */
	public boolean userCanAccessPrinter(final BigDecimal codUsu, final PrinterLocation printerLocation) {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			// The checks run in this order. A missing user code or location denies access before
			// the zero check. Code 0 grants access to every printer without querying the database.
			// intValue truncates, so 0.5 also counts as 0.
			if (StringUtils.isEmpty(codUsu)) {
				return false;
			} else if (printerLocation == null) {
				return false;
			} else if (codUsu.intValue() == 0) { // Usuário é um super-usuário - tem acesso a todas as impressoras
				return true;
			}

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			sql = new NativeSql(jdbc);
			sql.loadSql(getClass(), "queUserCanAccessPrinter.sql");

			sql.setNamedParameter("CODUSU", codUsu);
			sql.setNamedParameter("HOST", printerLocation.getHost());
			sql.setNamedParameter("PORT", printerLocation.getPort());
			sql.setNamedParameter("PRINTERURI", printerLocation.getPrinterUri());

			rs = sql.executeQuery();

			// Access requires a first row whose first column is positive; no row denies access.
			final boolean userCanAccess = rs.next() && (rs.getLong(1) > 0);

			return userCanAccess;
		} catch (final Exception e) {
			throw new IllegalStateException(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Verifica se ja existe alguma impressora cadastrada no banco de dados
	 * 
	 * @return Se existe alguma linha na tabela TSIPRP.
	 */
	public boolean existsPrinterLocationInDatabase() {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT COUNT(1) AS COUNT FROM TSIPRP");

			rs = sql.executeQuery();

			// No row and a zero count both give false.
			boolean existsPrinterLocationInDatabase = false;
			if (rs.next()) {
				existsPrinterLocationInDatabase = (rs.getLong(1) > 0);
			}

			return existsPrinterLocationInDatabase;
		} catch (final Exception e) {
			throw new IllegalStateException(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Localiza uma impressora pesquisando no banco de dados com o nome de entrada especificado.
	 * 
	 * @param routedName
	 *            O nome de entrada usado para pesquisar no banco de dados.
	 * @return Um objeto impressora, ou nulo se nenhuma impressora for encontrada na base de dados
	 */
	public Printer findPrinterByRoutedName(final String routedName) {

		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			sql = new NativeSql(jdbc);

			sql.loadSql(getClass(), "queFindPrintersByRoutedName.sql");
			sql.setNamedParameter("NOMEENTRADA", routedName);

			rs = sql.executeQuery();

			// Only the first matching row is converted; any further rows are ignored.
			if (!rs.next()) {
				return null;
			}

			final Printer printer = PrintConversionService.getInstance().convert(rs, ResultSet.class, Printer.class);

			return printer;

		} catch (final Exception e) {
			// Errors are logged and turned into null, the same as "not found", so a null result
			// does not prove the printer is absent.
			PrintServiceLogger.getInstance()
			.log("Não foi possível completar a pesquisa de impressoras na tabela de impressoras (TSIPRN)", e);
			return null;
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Localiza uma impressora pesquisando no banco de dados com o nome de entrada especificado.
	 * 
	 * @param routedName
	 *            O nome de entrada usado para pesquisar no banco de dados.
	 * @return Um objeto impressora, ou nulo se nenhuma impressora for encontrada na base de dados
	 */
	public Printer findPrinterByRoutedPrinterName(final String routedName) {

		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			sql = new NativeSql(jdbc);

			// Same contract as findPrinterByRoutedName: first row only, and null on no match or on
			// error. Only the loaded query differs.
			sql.loadSql(getClass(), "queFindPrintersByRoutedPrinterName.sql");
			sql.setNamedParameter("NOMEENTRADA", routedName);

			rs = sql.executeQuery();

			if (!rs.next()) {
				return null;
			}

			final Printer printer = PrintConversionService.getInstance().convert(rs, ResultSet.class, Printer.class);

			return printer;

		} catch (final Exception e) {
			PrintServiceLogger.getInstance()
			.log("Não foi possível completar a pesquisa de impressoras na tabela de impressoras (TSIPRN)", e);
			return null;
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Localiza a localização de uma impressora pesquisando na tabela de nomes de impressora (TSIPRP) com o nome de
	 * entrada especificado.
	 * 
	 * @param routedName
	 *            O nome de entrada usado para pesquisar no banco de dados (nome da impressora local).
	 * @return Um objeto PrinterLocation, ou nulo se nenhuma impressora for encontrada.
	 */
	public PrinterLocation findPrinterLocationByRoutedName(final String routedName) {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			sql = new NativeSql(jdbc);

			// The name match ignores case on both sides. Only the first row is used, and a
			// CAMINHOSPS value that fails to parse yields null through the catch below.
			sql.appendSql("SELECT CAMINHOSPS FROM TSIPRP WHERE UPPER(NOMEIMPLOCAL) = UPPER(:NOMEENTRADA)");
			sql.setNamedParameter("NOMEENTRADA", routedName);

			rs = sql.executeQuery();

			if (!rs.next()) {
				return null;
			}

			final String printerPath = rs.getString("CAMINHOSPS");

			final PrintMappingParser parser = new PrintMappingParser();
			final PrinterLocation printerLocation = parser.parsePrinterLocation(printerPath);

			return printerLocation;

		} catch (final Exception e) {
			PrintServiceLogger.getInstance().log(
					"Não foi possível completar a pesquisa de impressoras na tabela de Nomes de impressora (TSIPRP)",
					e);
			return null;
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Localiza uma impressora pesquisando no banco de dados pela URI da localização especificada.
	 * 
	 * @param printerLocation
	 *            A localização da impressora
	 * @return Um objeto Printer, ou nulo se nenhuma impressora for encontrada no banco.
	 */
	public Printer findPrinterByPrinterLocation(final PrinterLocation printerLocation) {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			sql = new NativeSql(jdbc);

			sql.loadSql(getClass(), "queFindPrinterByPrinterLocation.sql");
			// A null printerLocation throws here. Unlike the name lookups, this method propagates
			// failures as IllegalStateException instead of returning null.
			sql.setNamedParameter("PRINTERURI", printerLocation.getPrinterUri());

			rs = sql.executeQuery();

			if (!rs.next()) {
				return null;
			}

			final Printer printer = PrintConversionService.getInstance().convert(rs, ResultSet.class, Printer.class);

			return printer;
		} catch (final Exception e) {
			throw new IllegalStateException(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Localiza uma impressora que seria usada como substituta da impressora especificada
	 * 
	 * @param routedName
	 *            O nome original da impressora
	 * @param codusu
	 *            O código do usuário que está tentando imprimir
	 * @param docType
	 *            O tipo de documento para que a substituição seria usada
	 * @return A impressora substituta, ou nulo se nenhuma impressora for encontrada na base de dados
	 */
	public PrinterLocation findSubstitutePrinter(final String routedName, final BigDecimal codusu,
			final DocType docType) {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;

		PrinterLocation printerLocation = null;
		String printerUri = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			sql = new NativeSql(jdbc);

			sql.loadSql(getClass(), "queFindSubstitutePrinter.sql");
			sql.setNamedParameter("CODUSU", codusu);
			sql.setNamedParameter("ORIGINALPRINTERNAME", routedName);
			// A null docType throws here, and through the catch it yields null, just like a
			// missing row.
			sql.setNamedParameter("TIPODOC", docType.toString());

			rs = sql.executeQuery();

			if (!rs.next()) {
				return null;
			}

			printerUri = rs.getString("PRINTERURI");

			printerLocation = PrintConversionService.getInstance().convert(printerUri, PrinterLocation.class,
					"ImpressoraSubstituta");

			return printerLocation;
		} catch (final Exception e) {
			PrintServiceLogger.getInstance()
					.log("Não foi possível completar a pesquisa de impressoras na tabela de impressoras subestitutas (TSIPRP)", e);
			return null;
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Localiza todas as impressoras ativas.
	 * 
	 * @param printServerLocation
	 *            Um objeto PrintServerLocation (host e port) ou null para todos os servers.
	 * @return Uma lista de impressoras.
	 */
	public List<Printer> findAllActivePrinters(final PrintServerLocation printServerLocation) {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			sql = new NativeSql(jdbc);
			sql.loadSql(getClass(), "queFindAllActivePrinters.sql");

			if (printServerLocation != null) {
				// The appended condition starts with AND, so the loaded query must already have a
				// WHERE clause and expose the SERVIDOR alias. A null server location skips this
				// filter and returns printers of every server.
				sql.appendSql(" AND SERVIDOR.URL = :URL AND SERVIDOR.PORTA = :PORTA ");
				sql.setNamedParameter("URL", printServerLocation.getHost());
				sql.setNamedParameter("PORTA", printServerLocation.getPort());
			}

			rs = sql.executeQuery();

			final List<Printer> printers = new ArrayList<Printer>();
			Printer printer = null;

			while (rs.next()) {
				printer = PrintConversionService.getInstance().convert(rs, ResultSet.class, Printer.class);

				printers.add(printer);
			}

			return printers;
		} catch (final Exception e) {
			throw new IllegalStateException(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Encontra todas as impressoras às quais o usuário especificado tem acesso.
	 * 
	 * @param codUsu
	 *            O código do usuário para verificar o acesso (se o código do usuário é zero, retorna todas as
	 *            impressoras ativas da tabela de impressoras).
	 * @return Uma coleção de endereços do servidor de impressão, ordenada pela URI.
	 */
	public Collection<PrinterLocation> findPrinterLocationsAccessibleToTheUser(final BigDecimal codUsu) {
		// Recupera as impressoras da tabela de impressoras acessíveis ao usuário
		final List<PrinterLocation> printersFromPrinterTable = findPrintersFromPrinterTable(codUsu);

		// Recupera todas as impressoras da tabela de "pool" de impressoras
		final List<PrinterLocation> printersFromPrinterPool = findPrintersFromPrinterPool();

		// Recupera todas as impressoras internas(salvo nos parâmetros do sistema)
		final List<PrinterLocation> printersFromParameters = findPrintersFromParameters();

		// Usamos um case-insensitive TreeMap para agrupar os PrinterLocations pela URI, sem repetições.
		final Map<String, PrinterLocation> printers = new TreeMap<String, PrinterLocation>(
				String.CASE_INSENSITIVE_ORDER);

		for (final PrinterLocation printerLocation : printersFromPrinterTable) {
			printers.put(printerLocation.getPrinterUri(), printerLocation);
		}

		// Pool entries only fill URIs not already present. Parameter entries below follow the same
		// rule, so they have the lowest precedence.
		for (final PrinterLocation printerLocation : printersFromPrinterPool) {
			if (!printers.containsKey(printerLocation.getPrinterUri())) {
				printers.put(printerLocation.getPrinterUri(), printerLocation);
			}
		}

		for (final PrinterLocation printerLocation : printersFromParameters) {
			if (!printers.containsKey(printerLocation.getPrinterUri())) {
				printers.put(printerLocation.getPrinterUri(), printerLocation);
			}
		}

		final Collection<PrinterLocation> values = printers.values();

		List<PrinterLocation> printerLocationList = null;

		if (printers.size() > 0) {
			printerLocationList = new ArrayList<PrinterLocation>(values);

			final Comparator<PrinterLocation> printerUriOrder = new Comparator<PrinterLocation>() {
				@Override
				public int compare(final PrinterLocation o1, final PrinterLocation o2) {
					return o1.getPrinterUri().compareTo(o2.getPrinterUri());
				}
			};

			Collections.sort(printerLocationList, printerUriOrder);

		} else {
			// An empty merge still returns a new empty list, never null.
			printerLocationList = new ArrayList<PrinterLocation>();
		}

		return printerLocationList;
	}

	/**
	 * Retorna uma coleção de endereços do servidor de impressão da tabela de impressoras às quais o usuário tem
	 * acesso.
	 * 
	 * @param codUsu
	 *            O código do usuário para verificar o acesso (se o código do usuário é zero, retorna todas as
	 *            impressoras ativas).
	 * @return Uma coleção de endereços do servidor de impressão.
	 */
	public List<PrinterLocation> findPrintersFromPrinterTable(final BigDecimal codUsu) {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			sql = new NativeSql(jdbc);

			// BigDecimal.equals also compares scale, so only a zero with scale 0 loads every
			// active printer; 0.00 goes through the per-user query. A null codUsu throws here and
			// is caught below, giving an empty list.
			if (codUsu.equals(BigDecimal.ZERO)) {
				sql.loadSql(getClass(), "queFindAllActivePrinters.sql");
			} else {
				sql.loadSql(getClass(), "queFindPrintersFromPrinterTable.sql");
				sql.setNamedParameter("CODUSU", codUsu);
			}

			rs = sql.executeQuery();

			final List<PrinterLocation> printers = new ArrayList<PrinterLocation>();
			Printer printer = null;

			while (rs.next()) {
				try {
					// Each converted Printer is stored as a PrinterLocation. A row that fails to
					// convert is logged with its URI and skipped, so one bad row does not drop the
					// rest.
					printer = PrintConversionService.getInstance().convert(rs, ResultSet.class, Printer.class);

					printers.add(printer);
				} catch (final Exception e) {
					PrintServiceLogger.getInstance().log(
							"Não foi possível converter os resultados da pesquisa em um Printer: "
									+ rs.getString("PRINTERURI"), e);
				}
			}

			return printers;
		} catch (final Exception e) {
			PrintServiceLogger.getInstance()
			.log("Ocorreu um erro durante a pesquisa de impressoras na tabela de impressoras (TSIPRN)", e);
			return new ArrayList<PrinterLocation>();
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Retorna uma coleção de endereços do servidor de impressão de uma tabela de "pool" de impressoras.
	 * 
	 * Este método não faz nenhum teste para descobrir se a impressora é acessível.
	 * 
	 * @return Uma coleção de endereços do servidor de impressão.
	 */
	public List<PrinterLocation> findPrintersFromPrinterPool() {
		JdbcWrapper jdbc = null;
		final ResultSet rs = null;
		final List<PrinterLocation> printerLocations = new ArrayList<PrinterLocation>();
		PrinterLocation printerLocation = null;
		String printerUri = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			final FinderWrapper finder = new FinderWrapper("PoolImpressoras", null);

			@SuppressWarnings("unchecked")
			final Collection<DynamicVO> printers = dwfFacade.findByDynamicFinderAsVO(finder);

			final PrintMappingParser parser = new PrintMappingParser();

			// A row whose path fails to parse is logged and skipped; the other rows are still
			// returned.
			for (final DynamicVO dynamicVO : printers) {
				try {
					printerUri = dynamicVO.asString("CAMINHOSPS");

					printerLocation = parser.parsePrinterLocation(printerUri);

					printerLocations.add(printerLocation);
				} catch (final Exception e) {
					PrintServiceLogger.getInstance().log(
							"Não foi possível adicionar o servidor da impressora: " + printerUri, e);
				}
			}

			return printerLocations;
		} catch (final Exception e) {
			PrintServiceLogger.getInstance().log(
					"Ocorreu um erro durante a pesquisa de impressoras na tabela de nomes de impressoras (TSIPRP)", e);
			return new ArrayList<PrinterLocation>();
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Retorna uma coleção de endereços do servidor de impressão a partir dos parâmetros de impressão.
	 * 
	 * Os parâmetros do sistemas é um mapeamento interno de um nome de entrada para uma URI de impressão.
	 * 
	 * @return Uma coleção de endereços do servidor de impressão.
	 */
	public List<PrinterLocation> findPrintersFromParameters() {

		try {
			final PrintServerParametersRepository parametersRepository = new PrintServerParametersRepository();

			final Map<String, PrinterLocation> printerMap = parametersRepository.getPrinterMapping();

			// Only the mapped locations are kept; the input names that key the map are dropped.
			final List<PrinterLocation> printerLocations = new ArrayList<PrinterLocation>(printerMap.values());

			return printerLocations;
		} catch (final Exception e) {
			PrintServiceLogger.getInstance()
					.log("Ocorreu um erro durante a pesquisa de impressoras nos parâmetros dos sistema. ", e);
			return new ArrayList<PrinterLocation>();
		}
	}

	/**
	 * Localiza todas as impressoras usando um servidor de impressão específico.
	 * 
	 * @param host
	 *            O nome do servidor (ou o endereço de IP) sem o número da porta.
	 * @param port
	 *            O número da porta do servidor de impressão.
	 * @return Uma coleção de objetos de impressora.
	 */
	public List<PrinterLocation> findPrintersByHostAndPort(final String host, final int port) {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			sql = new NativeSql(jdbc);

			sql.loadSql(getClass(), "queFindPrintersByHostAndPort.sql");
			sql.setNamedParameter("HOST", host);
			sql.setNamedParameter("PORT", port);

			rs = sql.executeQuery();

			final List<PrinterLocation> printers = new ArrayList<PrinterLocation>();
			Printer printer = null;

			while (rs.next()) {
				printer = PrintConversionService.getInstance().convert(rs, ResultSet.class, Printer.class);

				// Each Printer is stored as a PrinterLocation in the returned list.
				printers.add(printer);
			}

			return printers;
		} catch (final Exception e) {
			throw new IllegalStateException(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
