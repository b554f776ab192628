/*
 * Static helpers with no shared state: splitting a delimited message, converting between strings
 * and dates, doubles and ints, fixed-width numeric formatting, space padding, a SHA-1 hex digest,
 * hex encoding both ways, and a one-byte additive checksum.
 */
package id.co.cynonex.jonec.agent.common;

import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Util 
{
	private static final Logger logger = LogManager.getLogger(Util.class); 
	
	/**
	 * Walks the string with indexOf and trims each piece; empty pieces between separators are kept
	 * but a trailing separator adds none, e.g. "a, b,,c," with ',' gives [a, b, , c], and an empty
	 * string gives an empty array.
	 */
	public static String[] splitMessage(String msg, char separator)
	{
		List<String> list = new ArrayList<String>();
		int pos = 0, end;

		while (( end = msg.indexOf(separator, pos)) >= 0) 
		{
			list.add(msg.substring(pos, end).trim());
			pos = end + 1;
		}
		if (pos < msg.length()) 
		{
			list.add(msg.substring(pos, msg.length()).trim());
		}

		return list.toArray(new String[0]);
	}
	
	/**
	 * Builds a new SimpleDateFormat per call and returns null when parsing fails, after logging
	 * the error.
	 */
	public static Date convertStringToDate(String val, String _format)
	{
		Date dt = null;
		
		DateFormat dtFormat = new SimpleDateFormat(_format);
		
		try {
			dt = dtFormat.parse(val);
		} catch (ParseException ex) {
			logger.error(ex.getMessage(), ex);
		}
		return dt;
	}
	
	public static String convertDateToString(Date val, String _format)
	{
		String ret = null;
				
		DateFormat dtFormat = new SimpleDateFormat(_format);
		
		ret = dtFormat.format(val);
		
		return ret;
		
	}
	
	public static Double convertStringToDouble(String val)
	{
		Double ret = null;
		if (val != null && !val.equals(""))
		{
			ret = Double.parseDouble(val);
		}
		return ret;
	}
	
	public static String convertDoubleToString(Double val, int width, int dec, boolean usePrefix)
	{
		String ret = null;	
		
		val = (val != null) ? val : 0; 
		
		DecimalFormat fm = new DecimalFormat();
		fm.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
		fm.setGroupingUsed(false);
		
		// Width counts the sign and the decimal point: with width 8, dec 2 and a prefix, 8-2-1-1 =
		// 4 integer digits, so 3.5 becomes "+0003.50" and null becomes "+0000.00"; DecimalFormat
		// drops high-order digits beyond that maximum.
		int subsPrefix = 0;
		
		if (usePrefix)
		{
			fm.setPositivePrefix("+");
			fm.setNegativePrefix("-");
			subsPrefix = 1;
		}
		
		// designate max integer digits
		if (dec > 0)
		{
			// reserve dec + 1 (decimal (.) point)
			fm.setMaximumIntegerDigits(width - dec - subsPrefix - 1);
			
			// designate min integer digits
			fm.setMinimumIntegerDigits(width - dec - subsPrefix - 1);
			
			// designate max fraction digits
			fm.setMaximumFractionDigits(dec);
			
			// designate min fraction digits
			fm.setMinimumFractionDigits(dec);
		}
		else
		{
			// max digit is width - prefix (if any)
			fm.setMaximumIntegerDigits(width - subsPrefix);
			
			// min digit is width -prefix (if any)
			fm.setMinimumIntegerDigits(width - subsPrefix);
		}
		ret = fm.format(val);
		
		return ret;
	}
	
	/**
	 * Same fixed-width scheme without decimals: width 5 with a prefix leaves 4 digits, so 42
	 * becomes "+0042".
	 */
	public static String convertIntToString(Integer val, int width, boolean usePrefix)
	{
		String ret = null;	
		
		val = (val != null) ? val : 0; 
		
		DecimalFormat fm = new DecimalFormat();
		fm.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
		fm.setGroupingUsed(false);
		
		int subsPrefix = 0;
		
		if (usePrefix)
		{
			fm.setPositivePrefix("+");
			fm.setNegativePrefix("-");
			subsPrefix = 1;
		}
					
		// max digit is width - prefix (if any)
		fm.setMaximumIntegerDigits(width - subsPrefix);
		
		// min digit is width -prefix (if any)
		fm.setMinimumIntegerDigits(width - subsPrefix);			
		
		ret = fm.format(val);
		
		return ret;
	}

	public static Integer convertStringToInt(String val)
	{
		Integer ret = null;
		if (val != null && !val.equals(""))
		{
			ret = Integer.parseInt(val);
		}
		return ret;
	}
	
	/**
	 * Pads with trailing spaces to at least n characters (padLeft uses leading spaces); neither
	 * method truncates a longer string.
	 */
	public static String padRight( String s, int n )
	{
	     return String.format( "%1$-" + n + "s", s );  
	}
	
	public static String padLeft( String s, int n )
	{
	     return String.format( "%1$" + n + "s", s );  
	}
	
	/**
	 * Returns the SHA-1 digest of the text's bytes in the platform default charset as 40 uppercase
	 * hex characters, or null on any exception, including a null input.
	 */
	public static String encrypt(String _plainText)
	{
		String encryptedText = null;		

		try
		{
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
			messageDigest.reset();
			messageDigest.update(_plainText.getBytes());
			encryptedText = byteArrayToHexString(messageDigest.digest());

		} catch (Exception e) {
			encryptedText = null;
		}
		return encryptedText;
	}
	
	public static String byteArrayToHexString(byte[] b){ 
		StringBuffer sb = new StringBuffer(b.length * 2);
		for (int i = 0; i < b.length; i++){ 
			// Masking with 0xff turns the signed byte into 0-255 and the '0' pad keeps every byte
			// at two characters, e.g. -1 gives FF and 10 gives 0A.
			int v = b[i] & 0xff; 
			if (v < 16) { 
				sb.append('0'); 
			} 
			sb.append(Integer.toHexString(v)); 
		} 
		return sb.toString().toUpperCase(); 
	} 
	public static byte[] hexStringToByteArray(String s) {
		// Reads two hex digits per byte, in either case; an odd trailing character is ignored.
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++){
			int index = i * 2;
			int v = Integer.parseInt(s.substring(index, index + 2), 16);
			b[i] = (byte) v;
		}
		return b;
	}
	
	public static int calcCheckSum(String s)
	{
		Integer iChkSum = 0;
		// Sums the char codes and keeps the low byte, e.g. "abc" gives 97+98+99 = 294, and 294 %
		// 256 = 38.
		for(int i = 0; i < s.length(); i++){
			iChkSum += s.charAt(i);
		}
		iChkSum = iChkSum % 256;
		
		return iChkSum;
	}
}
