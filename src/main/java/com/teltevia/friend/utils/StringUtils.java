/*
 * Holds small static text helpers: blank and email checks, lenient number and boolean parsing that
 * falls back to defaults, reading a stream into one string, MD5 hashing to a 32-character hex
 * string, and swapping bracketed emoticon codes for other strings. The methods keep no state;
 * isEmpty(Editable) delegates to isEmpty(String), and getMd5Hash builds on getMd5IntHash.
 */
package com.teltevia.friend.utils;

import android.text.Editable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

public class StringUtils {
	private final static Pattern emailer = Pattern
			.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");

	/**
	 * 判断给定输入是否空白串。如果输入参数为null也返回true。
	 * 
	 * @param input
	 * @return boolean
	 */

	public static boolean isEmpty(Editable input) {
		// A null Editable throws on toString, which is caught and gives true.
		try {
			return isEmpty(input.toString());
		} catch (NullPointerException e) {
		}
		return true;
	}

	/**
	 * 判断给定字符串是否空白串。 空白串是指由空格、制表符、回车符、换行符组成的字符串 若输入字符串为null或空字符串，返回true
	 * 
	 * @param input
	 * @return boolean
	 */
	public static boolean isEmpty(String input) {
		if (input == null || "".equals(input))
			return true;

		// Only space, tab, CR and LF count as blank; any other character, including other Unicode
		// spaces, makes the string non-empty.
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
				return false;
			}
		}
		return true;
	}

	/**
	 * 是否是邮箱地址
	 * 
	 * @param email
	 * @return
	 */
	public static boolean isEmail(String email) {
		if (email == null || email.trim().length() == 0)
			return false;
		// matches() needs the whole string to fit the pattern, so leading or trailing spaces fail.
		return emailer.matcher(email).matches();
	}

	/**
	 * convert string to float
	 * 
	 * @param str
	 * @return float
	 */
	public static float toFloat(String str, float defValue) {
		// Null, empty or malformed text all throw and fall back to defValue.
		try {
			return Float.parseFloat(str);
		} catch (Exception e) {
		}
		return defValue;
	}

	public static float toFloat(Object obj) {
		if (obj == null)
			return 0f;
		return toFloat(obj.toString(), 0f);
	}
	
	public static int toInt(String str, int defValue) {
		try {
			return Integer.parseInt(str);
		} catch (Exception e) {
		}
		return defValue;
	}

	public static int toInt(Object obj) {
		if (obj == null)
			return 0;
		// Goes through toString, so Integer 5 gives 5, while Double 5.0 gives "5.0", which fails
		// to parse and returns 0.
		return toInt(obj.toString(), 0);
	}

	/**
	 * Returns 0 for null or bad input, so a parsed 0 and a failure look the same.
	 */
	public static long toLong(String obj) {
		try {
			return Long.parseLong(obj);
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * True only for "true" in any letter case; null and any other text give false.
	 */
	public static boolean toBool(String b) {
		try {
			return Boolean.parseBoolean(b);
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * 字节转字符串
	 * 
	 * @param is
	 * @return
	 */
	public static String toConvertString(InputStream is) {
		// Lines are joined without their line breaks, so "a\nb" becomes "ab". The reader uses the
		// platform default charset, and all three streams are closed afterwards, including the
		// caller's.
		StringBuffer res = new StringBuffer();

		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader read = new BufferedReader(isr);
		try {
			String line;
			line = read.readLine();
			while (line != null) {
				res.append(line);
				line = read.readLine();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (isr != null) {
					isr.close();
					isr = null;
				}
				if (read != null) {
					read.close();
					read = null;
				}
				if (is != null) {
					is.close();
					is = null;
				}
			} catch (IOException e) {
			}
		}

		return res.toString();
	}

	/**
	 * 获取Md5加密数
	 * 
	 * @param input
	 * @return integer
	 */
	public static BigInteger getMd5IntHash(String input) {
	    // Stays null if MD5 is unavailable. getBytes uses the default charset, and signum 1 keeps
	    // the value non-negative whatever the first byte is.
	    BigInteger bigInt = null;     //BigInteger这个类用于提供任意精度的整数运算。
	    try {
            MessageDigest md = MessageDigest.getInstance("MD5"); //MessageDigest这个类为应用程序提供信息摘要算法的功能。
            byte[] messageDigest = md.digest(input.getBytes());  //MessageDigest类得到 digest的值，先转换成byte数组
            bigInt = new BigInteger(1, messageDigest);          // 再转换成BigInt
        } catch (NoSuchAlgorithmException e) {

        }
	    return bigInt;
	}

	/**
	 * 获得Md5加密码
	 * 
	 * @param input
	 * @return string
	 */
	public static String getMd5Hash(String input) {

		// toString(16) drops leading zero digits, so padding restores 32 characters; a digest
		// starting with byte 0x0f prints 31 digits and gets one 0 in front.
		String md5 = getMd5IntHash(input).toString(16);

		while (md5.length() < 32)
			md5 = "0" + md5;

		return md5;
	}
	
	public static String toEmojiText(String text) {
		// Each replace runs on the result of the one before, in this order, and matches literal
		// text rather than a regex. Several codes are replaced by themselves and come out
		// unchanged.
		String resultText = text.replace("[):]", "\ue056")
				.replace("[:D]", "\ue057").replace("[;)]", "\ue105")
				.replace("[:-o]", "[:-o]").replace("[:p]", "\ue056")
				.replace("[(H)]", "[(H)]").replace("[:@]", "\ue416")
				.replace("[:s]", "[:s]").replace("[:$]", "[:$]")
				.replace("[:(]", "[:(]").replace("[:'(]", "[:'(]")
				.replace("[:|]", "[:|]").replace("[(a)]", "[(a)]")
				.replace("[8o|]", "[8o|]").replace("[8-|]", "[8-|]")
				.replace("[+o(]", "\ue107").replace("[<o)]", "[<o)]")
				.replace("[|-)]", "[|-)]").replace("[*-)]", "[*-)]")
				.replace("[:-#]", "[:-#]").replace("[:-*]", "[:-*]")
				.replace("[^o)]", "[^o)]").replace("[8-)]", "[8-)]")
				.replace("[(|)]", "[(|)]").replace("[(u)]", "[(u)]")
				.replace("[(S)]", "[(S)]").replace("[(*)]", "[(*)]")
				.replace("[(#)]", "[(#)]").replace("[(R)]", "\ue44c")
				.replace("[({)]", "[({)]").replace("[(})]", "[(})]")
				.replace("[(k)]", "[(k)]").replace("[(F)]", "[(F)]")
				.replace("[(W)]", "[(W)]").replace("[(D)]", "[(D)]");
		return resultText;
	}
}
