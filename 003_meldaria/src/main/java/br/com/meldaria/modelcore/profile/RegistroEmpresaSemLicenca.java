/*
 * Records, per database user, the day each company code first reached expirouPrazoExtra, and
 * reports when DIAS_LIMITE days have passed since then. init builds the singleton, choosing a .cfg
 * file named by the MD5 hex of the user name, and loads a serialized HashMap from it. getInstance
 * returns null until init runs. Each change rewrites the whole map to the file with Java
 * serialization, and confFile doubles as the lock.
 */
package br.com.meldaria.modelcore.profile;

import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Classe utilitária para gravar o registro de primeiro acesso a uma
 * empresa sem licença.
 */
public class RegistroEmpresaSemLicenca {

	private static RegistroEmpresaSemLicenca instance;

	/**
	 * Shared with DashboardAppTrial and MeldariaExpress. Each class creates the directory if
	 * missing when it loads.
	 */
	public static final File REG_JBOSS_CONF_DIR = new File(System.getProperty("user.home"), ".jboss_conf");

	public static final int DIAS_LIMITE = 30;

	private File confFile;

	private Map<BigDecimal, Date> prazoEmpresas;

	static {
		if (!REG_JBOSS_CONF_DIR.exists())
			REG_JBOSS_CONF_DIR.mkdirs();
	}

	/**
	 * Loads the file for a fixed user name and prints each company code with its stored start
	 * date.
	 */
	public static void main(String[] args) throws Exception {
		init("DESJAVA");
		Map<BigDecimal, Date> prazo = getInstance().prazoEmpresas;
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		for (BigDecimal key : prazo.keySet()) {
			System.out.println(key + " -> " + sdf.format(prazo.get(key)));
		}
		System.out.println("Fim!");
	}

	private RegistroEmpresaSemLicenca(String dbUserName) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		byte[] digest = md5.digest(dbUserName.getBytes());
		String cfgFileName = StringUtils.toHexString(digest) + ".cfg";
		confFile = new File(REG_JBOSS_CONF_DIR, cfgFileName);
	}

	public static RegistroEmpresaSemLicenca getInstance() {
		return instance;
	}

	public static void init(String dbUserName) throws Exception {
		instance = new RegistroEmpresaSemLicenca(dbUserName);
		instance.load();
	}

	@SuppressWarnings("unchecked")
	private void load() throws Exception {
		// If the file is missing or cannot be deserialized, prazoEmpresas stays null and is
		// replaced by an empty map. The next save then overwrites the unreadable file.
		synchronized (confFile) {
			if (confFile.exists()) {
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(confFile);
					ObjectInputStream ois = new ObjectInputStream(fis);
					prazoEmpresas = (HashMap<BigDecimal, Date>) ois.readObject();
				} catch (Exception e) {
				} finally {
					EnvironmentUtil.close(fis);
				}
			}
			if (prazoEmpresas == null) {
				prazoEmpresas = new HashMap<BigDecimal, Date>();
				Calendar cal = GregorianCalendar.getInstance();
				TimeUtils.clearTime(cal);
			}
		}
	}

	/**
	 * The first call for a company stores today's date at midnight, saves it, and returns false.
	 * Later calls add DIAS_LIMITE days to that date and return true from midnight of that day
	 * onward. For example, a company first seen on day D reports expired from 00:00 of day D+30.
	 */
	public boolean expirouPrazoExtra(final BigDecimal codEmp) throws Exception {
		
		
		if (prazoEmpresas.containsKey(codEmp)) {
			
			Calendar dtPrazo = GregorianCalendar.getInstance();
			
			dtPrazo.setTime(prazoEmpresas.get(codEmp));
			
			dtPrazo.add(Calendar.DAY_OF_MONTH, DIAS_LIMITE);

			TimeUtils.clearTime(dtPrazo);

			if (System.currentTimeMillis() >= dtPrazo.getTimeInMillis()) {
				return true;
			}
		} else {
			synchronized (confFile) {
				Calendar cal = GregorianCalendar.getInstance();
				TimeUtils.clearTime(cal);
				prazoEmpresas.put(codEmp, cal.getTime());
				save();
			}
		}

		return false;
	}

	public void remove(final BigDecimal codEmp) throws Exception {
		synchronized (confFile) {
			prazoEmpresas.remove(codEmp);
			save();
		}
	}

	public void clear() throws Exception {
		synchronized (confFile) {
			prazoEmpresas.clear();
			save();
		}
	}

	private void save() throws Exception {

		// Replaces the file with the whole map, and callers hold the confFile lock while this
		// runs.
		FileOutputStream fos = new FileOutputStream(confFile);
		ObjectOutputStream oos = new ObjectOutputStream(fos);
		oos.writeObject(prazoEmpresas);

		oos.flush();
		fos.flush();
		fos.close();
	}

	/**
	 * Read-only view backed by the live map, so later changes show through it.
	 */
	public Map<BigDecimal, Date> getPrazoEmpresas() {
		return Collections.unmodifiableMap(prazoEmpresas);
	}
}
