/*
 * Decodes a packed binary part number into text of the form prefix-base-suffix, where the prefix
 * is UTF-8 text, the base is 4 bytes expanded to 6 characters and the suffix is 2 bytes unpacked
 * by bit fields into 2 or 3 characters. The character tables skip I, O, Q and W, and every invalid
 * length or index is reported as GDSPartNumberServiceException.
 */
package com.melbevan.dsp.domain.vehicle.utils;

import com.melbevan.dsp.domain.vehicle.exceptions.GDSPartNumberServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GDSPartNumberService {

  private static final Logger LOG = LoggerFactory.getLogger(GDSPartNumberService.class);

  private char[] pnBaseTable =
      {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H',
          'J', 'K', 'L', 'M', 'N', 'P', 'R', 'S', 'T', 'U', 'V', 'X', 'Y', 'Z',};

  private char[] pnSuffixTable =
      {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'J', 'K', 'L', 'M', 'N', 'P', 'R', 'S', 'T', 'U',
          'V', 'X', 'Y', 'Z',};

  private char[] pnThreeCharSuffixTable = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',};


  public GDSPartNumberService() {

  }

  // Get the part number.
  public String getPartNumber(byte[] prefix, byte[] base, byte[] suffix)
      throws GDSPartNumberServiceException {
    // The prefix is decoded first, so any failing section aborts the whole call before a partial
    // string is built.
    return String.format("%s-%s-%s", getPrefix(prefix), getBase(base), getSuffix(suffix));
  }

  // Get the part number prefix.
  public String getPrefix(byte[] prefix) throws GDSPartNumberServiceException {

    try {
      // A null array fails inside the String constructor and is rethrown, wrapped, as
      // GDSPartNumberServiceException.
      return new String(prefix, "UTF-8");
    } catch (Exception e) {
      throw new GDSPartNumberServiceException("Invalid part number prefix", e);
    }

  }

  // Get the part number base.
  public String getBase(byte[] base) throws GDSPartNumberServiceException {

    if (base == null) {
      throw new GDSPartNumberServiceException("Invalid part number base");
    }

    if (base.length == 4) {
      StringBuffer result = new StringBuffer();

      // Bytes 0 and 3 each give two characters and bytes 1 and 2 give one each, so {0x12, 10, 31,
      // 0x3F} yields "12AZ3F".
      for (int i = 0; i < base.length; i++) {
        // the first and last bytes each encode two chars
        if (i % 3 == 0) {
          result.append(lookupCodeFromBits(base[i]));
        } else {
          // validate value
          if (base[i] < 0 || (int) base[i] >= pnBaseTable.length) {
            throw new GDSPartNumberServiceException("Invalid part number base");
          }

          result.append(pnBaseTable[(int) base[i]]);
        }
      }

      return result.toString();
    } else {
      throw new GDSPartNumberServiceException("Invalid part number base length");
    }

  }

  // Get the part number suffix.
  public String getSuffix(byte[] suffix) throws GDSPartNumberServiceException {

    if (suffix == null) {
      throw new GDSPartNumberServiceException("Invalid part number suffix");
    }

    if (suffix.length == 2) {
      // The 2 bytes hold a 7-bit index, a 4-bit digit index and a 5-bit index; a negative first
      // byte gives a negative index and is rejected below.
      int suffixIndex1 = suffix[0] >> 1;
      // For {0x02, 0x45} this gives (0x10 + 2) & 0x0F = 2, with indexes 1 and 5 around it, so the
      // result is "B2F".
      int suffixIndex2 = ((int) (suffix[0] << 3) + (int) ((suffix[1] & 0xFF) >> 5)) & 0x0F;
      int suffixIndex3 = ((int) suffix[1]) & 0x1F;

      if (suffixIndex1 < 0 || suffixIndex1 >= pnSuffixTable.length
          || suffixIndex2 >= pnThreeCharSuffixTable.length
          || suffixIndex3 >= pnSuffixTable.length) {
        throw new GDSPartNumberServiceException("Invalid part number suffix");
      }

      StringBuffer result = new StringBuffer();
      result.append(pnSuffixTable[suffixIndex1]);
      // A digit index of 0 leaves the middle digit out, giving a two-letter suffix.
      if (suffixIndex2 > 0) {
        result.append(pnThreeCharSuffixTable[suffixIndex2]);
      }
      result.append(pnSuffixTable[suffixIndex3]);

      return result.toString();
    } else {
      throw new GDSPartNumberServiceException("Invalid part number suffix length");
    }

  }

  // Use the bits to identify the chars/table
  private StringBuffer lookupCodeFromBits(int bits) throws GDSPartNumberServiceException {
    // A negative byte sign-extends to a negative high nibble and is rejected below; the low nibble
    // (0 to 15) always fits the table.
    int firstChar = bits >> 4;
    int secondChar = bits & 0xF;

    if (firstChar < 0 || firstChar >= pnBaseTable.length || secondChar >= pnBaseTable.length) {
      throw new GDSPartNumberServiceException("Invalid part number base");
    }

    StringBuffer result = new StringBuffer();
    result.append(pnBaseTable[firstChar]);
    result.append(pnBaseTable[secondChar]);

    return result;
  }
}
