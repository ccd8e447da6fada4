/*
 * Records, per company code, the day that code was first checked, and saves the map as a
 * serialized object in a file whose name comes from a hash of the id passed to init. getInstance
 * returns null until init has built the instance and loaded the map. expirouPrazoExtra stores
 * today's date on the first query for a code and reports true once DIAS_LIMITE days have passed
 * since then. remove and clear rewrite the whole file. Mutations lock on the licenseFile object.
 */
package br.com.meldaria.modelcore.profile;

import br.com.meldaria.agent.Agent;
import br.com.meldaria.agent.AgentClassLoader;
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
import java.util.HashMap;
import java.util.Map;

public class RegistroEmpresaSemLicenca {

	private Map<BigDecimal, Date> prazoByEmpresa;
	/**
	 * The base directory comes from a system property plus a subdirectory, and it is created at
	 * class load if absent.
	 */
	public static final File REG_JBOSS_CONF_DIR = new File(System.getProperty(Agent.decryptString("")), AgentClassLoader.decryptString("")); 
	
	static {
		if (!REG_JBOSS_CONF_DIR.exists()) {
			REG_JBOSS_CONF_DIR.mkdirs();
		}
	}
	/**
	 * Quando algum cadastro de empresa for inserido, acionaremos um prazo de 30 dias
	 */
	public static final int DIAS_LIMITE = 30;
	private File licenseFile;
	
	private RegistroEmpresaSemLicenca(String id) throws Exception {
		super();
		// The file name is the hex digest of the id's bytes plus a fixed suffix, so a given id
		// always maps to the same file.
		id = StringUtils.toHexString(MessageDigest.getInstance(Agent.decryptString("")).digest(id.getBytes()));
		id += AgentClassLoader.decryptString("");
		this.licenseFile = new File(REG_JBOSS_CONF_DIR, id);
	}

	private static RegistroEmpresaSemLicenca instance;	

	public static RegistroEmpresaSemLicenca getInstance() {
		return instance;
	}
	
	private void load() throws Exception {
		synchronized (licenseFile) {
			if (licenseFile.exists()) {
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(this.licenseFile);
					prazoByEmpresa = (HashMap<BigDecimal, Date>) new ObjectInputStream(fis).readObject();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					EnvironmentUtil.close(fis);
				}
			} 
			
			// A missing or unreadable file leaves an empty map, so every company starts with no
			// stored date.
			if(this.prazoByEmpresa == null) {
				this.prazoByEmpresa = new HashMap<BigDecimal, Date>();
				Calendar hoje = Calendar.getInstance();
				TimeUtils.clearTime(hoje);
			}
		}
	}
	
	/**
	 * Initializes with a fixed id and prints each stored company code with its formatted date.
	 */
	public static void main(String[] args) throws Exception {
		init(Agent.decryptString(""));
		Map<BigDecimal, Date> prazoEmpresas = getInstance().getPrazoEmpresas();
		SimpleDateFormat sdf = new SimpleDateFormat(AgentClassLoader.decryptString(""));
		for (BigDecimal codEmp : prazoEmpresas.keySet()) {
			System.out.println(codEmp + Agent.decryptString("") + sdf.format(prazoEmpresas.get(codEmp)));
		}
		System.out.println(AgentClassLoader.decryptString(""));
	}

	public static void init(String id) throws Exception {
		instance = new RegistroEmpresaSemLicenca(id);
		instance.load();
	}

	public void remove(BigDecimal codEmp) throws Exception {
		synchronized (licenseFile) {
			prazoByEmpresa.remove(codEmp);
			save();
		}
	}

	/**
	 * Replaces the file with the whole current map; callers hold the licenseFile lock.
	 */
	private void save() throws Exception {
		FileOutputStream fos = new FileOutputStream(this.licenseFile);
		ObjectOutputStream oos = new ObjectOutputStream(fos);
		oos.writeObject(prazoByEmpresa);
		oos.flush();
		fos.flush();
		fos.close();
	}

	public void clear() throws Exception {
		synchronized (licenseFile) {
			prazoByEmpresa.clear();
			save();
		}
	}

	/**
	 * If the stored day is D at midnight, the deadline is D+30 at midnight, so the result turns
	 * true from the start of day D+30. A code not yet stored gets today's date at midnight, the
	 * map is saved, and the method returns false.
	 */
	public boolean expirouPrazoExtra(BigDecimal codEmp) throws Exception {
		if (prazoByEmpresa.containsKey(codEmp)) {
			Calendar prazo = Calendar.getInstance();
			prazo.setTime(prazoByEmpresa.get(codEmp));
			prazo.add(Calendar.DAY_OF_MONTH, DIAS_LIMITE);
			TimeUtils.clearTime(prazo);
			
			if (System.currentTimeMillis() >= prazo.getTimeInMillis()) {
				return true;
			}
		} else {
			synchronized (licenseFile) {
				Calendar hoje = Calendar.getInstance();
				TimeUtils.clearTime(hoje);
				prazoByEmpresa.put(codEmp, hoje.getTime());
				
				save();
			}
		}
		
		return false;
	}

	public Map<BigDecimal, Date> getPrazoEmpresas() {
		return Collections.unmodifiableMap(prazoByEmpresa);
	}

}
