package br.com.meldaria.modelcore.profile;

import br.com.meldaria.agent.AgenteInfo;
import br.com.meldaria.modelcore.oem.model.OEMAppBean;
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

public class RegistroEmpresaSemLicenca {
	public static final File REG_JBOSS_CONF_DIR = new File(System.getProperty(OEMAppBean.decryptString("")),
			AgenteInfo.decodeString(""));

	static {
		if (!REG_JBOSS_CONF_DIR.exists()) {
			REG_JBOSS_CONF_DIR.mkdirs();
		}
	}

	private static RegistroEmpresaSemLicenca instance;
	private Map<BigDecimal, Date> prazoEmpresas;
	private File storeFile;

	public static final int DIAS_LIMITE = 30;

	public void clear() throws Exception {
		synchronized (storeFile) {
			prazoEmpresas.clear();
			save();
		}
	}

	public void remove(BigDecimal codigoEmpresa) throws Exception {
		synchronized (storeFile) {
			prazoEmpresas.remove(codigoEmpresa);
			save();
		}
	}

	@SuppressWarnings("unchecked")
	private void load() throws Exception {
		synchronized (storeFile) {
			if (storeFile.exists()) {
				FileInputStream fin = null;
				try {
					fin = new FileInputStream(storeFile);
					ObjectInputStream oin = new ObjectInputStream(fin);
					prazoEmpresas = (HashMap<BigDecimal, Date>) oin.readObject();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					EnvironmentUtil.close(fin);
				}
			}

			if (prazoEmpresas == null) {
				prazoEmpresas = new HashMap<BigDecimal, Date>();

				Calendar prazo = GregorianCalendar.getInstance();

				TimeUtils.clearTime(prazo);
			}
		}
	}

	public boolean expirouPrazoExtra(BigDecimal codEmp) throws Exception {
		if (prazoEmpresas.containsKey(codEmp)) {
			Calendar prazo = GregorianCalendar.getInstance();

			prazo.setTime((Date) prazoEmpresas.get(codEmp));

			prazo.add(Calendar.DAY_OF_MONTH, 30);

			TimeUtils.clearTime(prazo);

			if (System.currentTimeMillis() >= prazo.getTimeInMillis()) {
				return true;
			}
		} else {
			synchronized (storeFile) {
				Calendar prazo = GregorianCalendar.getInstance();

				TimeUtils.clearTime(prazo);

				prazoEmpresas.put(codEmp, prazo.getTime());
				save();
			}
		}

		return false;
	}

	private void save() throws Exception {
		FileOutputStream fileOuputStream = new FileOutputStream(storeFile);
		ObjectOutputStream objectOuputStream = new ObjectOutputStream(fileOuputStream);

		objectOuputStream.writeObject(prazoEmpresas);

		objectOuputStream.flush();
		fileOuputStream.flush();
		fileOuputStream.close();
	}

	private RegistroEmpresaSemLicenca(String ip) throws Exception {
		MessageDigest md = MessageDigest.getInstance(OEMAppBean.decryptString(""));

		ip = (StringUtils.toHexString(md.digest(ip.getBytes())) + AgenteInfo.decodeString(""));

		storeFile = new File(REG_JBOSS_CONF_DIR, ip);
	}

	public Map<BigDecimal, Date> getPrazoEmpresas() {
		return Collections.unmodifiableMap(prazoEmpresas);
	}

	public static void main(String[] args) throws Exception {
		init(OEMAppBean.decryptString(""));

		Map<BigDecimal, Date> prazoEmpresas = getInstance().prazoEmpresas;

		SimpleDateFormat sdf = new SimpleDateFormat(AgenteInfo.decodeString(""));
		for (BigDecimal codEmp : prazoEmpresas.keySet()) {
			System.out.println(codEmp + OEMAppBean.decryptString("") + sdf.format(prazoEmpresas.get(codEmp)));
		}

		System.out.println(AgenteInfo.decodeString(""));
	}

	public static void init(String ip) throws Exception {
		instance = new RegistroEmpresaSemLicenca(ip);
		instance.load();
	}

	public static RegistroEmpresaSemLicenca getInstance() {
		return instance;
	}
}
