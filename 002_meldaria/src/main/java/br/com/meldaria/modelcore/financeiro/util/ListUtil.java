/*
 * Splits a list into consecutive subList views of at most size elements. For example, 7 items with
 * size 3 give [0,3), [3,6) and [6,7); a size of 0 throws ArithmeticException.
 */
package br.com.meldaria.modelcore.financeiro.util;

import java.util.ArrayList;
import java.util.List;

public class ListUtil {
  public static <T> List<List<T>> splitAnyList(List<T> list, int size) {
    int pages = list.size() / size + 1;
    List set = new ArrayList();
    for (int index = 0; index < pages; ++index) {
      int fromIndex = Math.max(index * size, 0);
      int toIndex = Math.min((index + 1) * size, list.size());
      set.add(list.subList(fromIndex, toIndex));
    }
    return set;
  }
}
