/*
 * Maps a cookie of ';'-separated hexadecimal words to capability names through a table indexed by
 * bit number.
 */
package com.ibm.bi.soap.schema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserCapabilitiesDecoder {

  private final String[] capabilities;

  public UserCapabilitiesDecoder(HashMap<String, Integer> capabilitiesBits) {
    // The table has maxBit+1 slots; unassigned bits stay null and are skipped by decode, and an
    // empty map makes get() throw.
    int maxBit = capabilitiesBits.values().stream().max(Integer::compareTo).get();
    capabilities = new String[maxBit + 1];
    for (Map.Entry<String, Integer> entry : capabilitiesBits.entrySet()) {
      capabilities[entry.getValue()] = entry.getKey();
    }
  }

  public List<String> decode(String cookie) {
    if (cookie != null && !cookie.isEmpty()) {
      ArrayList<String> result = new ArrayList<>();
      int end = cookie.length() - 1;
      int wordOffset = 0;
      do {
        // Words are read right to left, 32 bits each: in "3;5", "5" sets bits 0 and 2, then "3"
        // sets bits 32 and 33.
        int start = cookie.lastIndexOf(';', end) + 1;
        long word = Long.parseLong(cookie.substring(start, end + 1), 16);
        if (word != 0) {
          for (int bit = 0; bit < 32; bit++) {
            if ((word & (1 << bit)) != 0 && wordOffset + bit < capabilities.length) {
              String s = capabilities[wordOffset + bit];
              if (s != null) {
                result.add(s);
              }
            }
          }
        }
        wordOffset += 32;
        // Steps over the ';'; once start is 0, end becomes -2 and the loop ends.
        end = start - 2;
      } while (end >= 0);
      return result;
    } else {
      return Collections.emptyList();
    }
  }

}
