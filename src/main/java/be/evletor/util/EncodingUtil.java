/*
 * Repairs text whose UTF-8 bytes were decoded as Latin-1: fixEncoding turns each char back into
 * one byte and decodes those bytes as UTF-8 only if validUTF8 accepts them, otherwise it returns
 * the input unchanged.
 */
package be.evletor.util;

import java.io.UnsupportedEncodingException;

public class EncodingUtil
{
	public static String fixEncoding(String s) {
		  String result = s;
		  try {
		    // Example: the two chars Ã© become bytes C3 A9, a valid two-byte sequence, so the
		    // result is é; plain ASCII passes through unchanged.
		    byte[] bytes = s.getBytes("ISO-8859-1");
		    if (validUTF8(bytes))
		      result = new String(bytes, "UTF-8");
		  } catch (UnsupportedEncodingException uee) {
		    throw new IllegalStateException("No Latin1 or UTF-8: " + uee.getMessage());
		  }
		  return result;
	}


	//returns true iff inbuf is valid UTF-8
	public static boolean validUTF8(byte[] inbuf) {
	  int i = 0;
	  // BOM:
	  if (inbuf.length >= 3 && ((inbuf[0] & 0x00FF) == 0x00EF) && ((inbuf[1] & 0x00FF) == 0x00BB) && ((inbuf[2] & 0x00FF) == 0x00BF)) {
	    i += 3;
	  }
	  int expect = 0;
	  // expect holds the index of the last continuation byte still owed to the current lead byte,
	  // or 0 when none is owed; each owed byte must match the pattern 10xxxxxx.
	  for (int n = inbuf.length; i < n; i++) {
	    byte cc = inbuf[i];
	    if (expect == 0) {
	          if ((cc & 0x80) == 0) continue;
	          else if ((cc & 0xE0) == 0xC0) expect = i + 1;
	          else if ((cc & 0xF0) == 0xE0) expect = i + 2;
	          else if ((cc & 0xF8) == 0xF0) expect = i + 3;
	          else return false;
	    } else {
	      if ((cc & 0xC0) != 0x80) return false;
	      if (i == expect) expect = 0;
	    }
	  }
	  // a multi-byte sequence cut off by the end of the input is not valid
	  return expect == 0;
	}
}
