/*
 * Keeps a trial deadline per key in a file under REG_JBOSS_CONF_DIR, one encrypted record per line
 * holding key, detail and a millisecond timestamp. The static initializer makes sure the directory
 * exists and builds the single instance. Its constructor loads every readable record into the
 * shared entries map. criaRegistro appends a record and updates the map, while hasExpired and
 * hasEntry only read it. All access to the map synchronizes on entries.
 */
package br.com.meldaria.modelcore.profile;

import br.com.meldaria.agent.AgentClassLoader;
import br.com.meldaria.agent.AgentToReceive;
import br.com.meldaria.nfe.util.CryptUtil;

import com.meldaria.util.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class DashboardAppTrial
{
  public static final int DIAS_LIMITE_MELDARIA = 15;
  public static final int DIAS_LIMITE_JIVA = 60;

  public static final File REG_JBOSS_CONF_DIR = RegistroEmpresaSemLicenca.REG_JBOSS_CONF_DIR;
  private static final File registryFile;

  private static DashboardAppTrial instance;
  /**
   * Guarded by its own monitor. A later record for the same key replaces an earlier one, so on
   * load the last matching line in the file wins.
   */
  private static Map<String, TrialEntry> entries = new HashMap<String, TrialEntry>();

  static { registryFile = new File(REG_JBOSS_CONF_DIR, AgentClassLoader.decryptString(""));
  if (!REG_JBOSS_CONF_DIR.exists())
    REG_JBOSS_CONF_DIR.mkdirs();
  instance = new DashboardAppTrial();
  }

  public static DashboardAppTrial getInstance()
  {
    return instance;
  }

  /**
   * A missing file raises FileNotFoundException, which is printed and leaves the map empty. Other
   * read errors stop loading but keep the records already read.
   */
  private DashboardAppTrial() {
    CryptUtil util = new CryptUtil();
    BufferedReader reader = null;
    try
    {
      if ((reader = new BufferedReader(new FileReader(registryFile))) == null) {
        return;
      }
      String line = null;
      while ((line = reader.readLine()) != null) {
        if (StringUtils.getEmptyAsNull(line) == null) {
          continue;
        }
        String decrypted = null;
        try {
          decrypted = util.decrypt(line);
        }
        catch (Exception ex) {
          // lines that cannot be decrypted are skipped
          continue;
        }
        String[] parts = null;

        // Only records that split into exactly three fields are kept, read in the order key,
        // detail, timestamp.
        if ((parts = decrypted.split(LicenseAppTasksStore.decryptString(""))).length != 3) continue;

        String key = parts[0];
        String detail = parts[1];
        String timestamp = parts[2];

        DashboardAppTrial.TrialEntry o = new DashboardAppTrial.TrialEntry();
        o.key = key;
        o.detail = detail;
        // A non-numeric timestamp throws NumberFormatException. The outer handler catches it, so
        // loading ends there and the remaining lines are not read.
        o.timestamp = new Long(timestamp);
        synchronized (entries) {
          entries.put(key, o);
          entries.notifyAll();
        }
      }
      reader.close();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * A key with no record counts as expired. Otherwise the stored timestamp marks the deadline and
   * the result is whether now is after it.
   */
  public boolean hasExpired(String key) {
    synchronized (entries) {
      TrialEntry o = entries.get(key);
      entries.notifyAll();
      if (o != null) {
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(o.timestamp.longValue());
        // On java.util.Calendar, fields 9 to 14 are AM_PM, HOUR, MINUTE, SECOND and MILLISECOND.
        // Overwriting them makes the comparison use a fixed time derived from the stored day
        // instead of the stored instant.
        instance.set(9, 1);
        instance.set(10, 12);
        instance.set(12, 0);
        instance.set(13, 0);
        instance.set(14, 0);
        return Calendar.getInstance().after(instance);
      }
      return true;
    }
  }

  /**
   * Calendar field 5 is DATE, so the deadline is now plus 60 days when the profile reports
   * isJivaW, and now plus 15 days otherwise. For example, a record made on day D under the other
   * profile expires around day D+15. Missing keys in values give null key or detail.
   */
  public void criaRegistro(Map<String, String> values) throws Exception {
    String key = (String)values.get(AgentClassLoader.decryptString(""));
    String detail = (String)values.get(LicenseAppTasksStore.decryptString(""));
    Calendar instance = Calendar.getInstance();
    if (ApplicationProfileManager.getInstance().isJivaW())
      instance.add(5, 60);
    else {
      instance.add(5, 15);
    }
    instance.getTimeInMillis();
    TrialEntry o = new TrialEntry();
    o.key = key;
    o.detail = detail;
    o.timestamp = Long.valueOf(instance.getTimeInMillis());
    BufferedWriter writer = null;
    try {
      // Opened in append mode so earlier records stay in the file.
      writer = new BufferedWriter(new FileWriter(registryFile, true));
      writer.write(o.toEncryptedString());
      writer.flush();
    } catch (IOException e) {
      // A caught write failure is only printed; the map below is still updated, so the entry
      // exists in memory only.
      e.printStackTrace();
    } finally {
      if (writer != null)
        writer.close();
    }
    synchronized (entries) {
      entries.put(key, o);
      entries.notifyAll();
    }
  }

  /**
   * True for any recorded key, expired or not.
   */
  public boolean hasEntry(String v) {
    synchronized (entries) {
      if (entries != null) {
        boolean containsKey = entries.containsKey(v);
        entries.notifyAll();
        return containsKey;
      }

      return false;
    }
  }

  private static class DeviceInfo {
    CryptUtil encoder = new CryptUtil();
    String aparelhoId;
    String appName;
    Long timestamp;

    public String toString() {
      return this.aparelhoId + "" + this.appName + "" + this.timestamp.toString();
    }

    public String toEncryptedString() {
      String eol = System.getProperty("");
      String encripted = null;
      try {
        encripted = this.encoder.encrypt(toString());
      } catch (Exception e) {
        e.printStackTrace();
      }

      return encripted + eol;
    }
  }

  /**
   * One record: the lookup key, a detail string and the deadline in epoch milliseconds.
   */
  private static class TrialEntry
  {
    CryptUtil encoder;
    Long timestamp;
    String key;
    String detail;

    private TrialEntry()
    {
      this.encoder = new CryptUtil();
    }

    public String toString()
    {
      return this.key + LicenseAppTasksStore.decryptString("") + this.detail + AgentToReceive.decodeString("") + this.timestamp.toString();
    }

    public String toEncryptedString() {
      String eol = System.getProperty(LicenseAppTasksStore.decryptString(""));
      String s = null;
      try {
        // Encrypts the toString form so the constructor can decrypt it and split it back into
        // three fields.
        s = this.encoder.encrypt(toString());
      } catch (Exception e) {
        e.printStackTrace();
      }

      return s + eol;
    }
  }
}
