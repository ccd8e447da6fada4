/*
 * Unpacks a whole archive with zip4j into a folder named after the archive.
 */
package br.com.meldaria.modelcore.helper.plugandplay.util;

import java.io.File;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class ZipUtil {

  private ZipUtil() {
  }

  public static void extractWarFile(String compressedFilePath, String destinationDirectory)
      throws ZipException {
    File compressedFile = new File(compressedFilePath);
    ZipFile zipFile = new ZipFile(compressedFile);

    // For "/tmp/app.war" and "/opt/x" the target is the directory "/opt/x/app.war".
    zipFile.extractAll(destinationDirectory + "/" + compressedFile.getName());
  }

}
