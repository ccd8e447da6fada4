/*
 * Keeps one static, thread-shared list of DynamicVO records. addActionButton and
 * removeActionButton change the list, and getAll and get read it. Both lookups stream the list
 * while holding its lock, so an add or remove from another thread cannot change it during a scan.
 */
package br.com.meldaria.modelcore.micromodules;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

public class DynamicActionButtonManager {
  private DynamicActionButtonManager() {}

  private static Collection<DynamicVO> dynamicsActionButtons = Collections.synchronizedCollection(new ArrayList<DynamicVO>());

  /**
   * Needs no explicit lock because the synchronized wrapper already guards a single add; adding
   * the same record twice keeps both copies.
   */
  public static void addActionButton(DynamicVO actButtonVO) {
    if (actButtonVO != null) {
      dynamicsActionButtons.add(actButtonVO);
    }
  }

  public static void removeActionButton(DynamicVO actionButton) {
    if (actionButton != null) {
      synchronized (dynamicsActionButtons) {
        dynamicsActionButtons.remove(actionButton);
      }
    }
  }

  public static Collection<DynamicVO> getAll(String entityName) {
    // iterating a synchronized collection requires holding its lock
    synchronized (dynamicsActionButtons) {
      return dynamicsActionButtons.stream().filter(vo -> entityName.equals(vo.asString("NOMEINSTANCIA")))
          .collect(Collectors.toList());
    }
  }

  /**
   * Compares with compareTo instead of equals so ids differing only in scale match, e.g. 7 and
   * 7.00; returns the first match in insertion order, or null when none matches.
   */
  public static DynamicVO get(BigDecimal actionButtonId) {
    synchronized (dynamicsActionButtons) {
      return dynamicsActionButtons.stream()
              .filter(obj -> actionButtonId.compareTo(obj.asBigDecimal("IDBTNACAO")) == 0)
              .findFirst()
              .orElse(null);
    }
  }

}
