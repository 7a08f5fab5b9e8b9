/*
 * Static helpers shared by the sync layer: building a request path from a service class and method
 * name, converting between maps and JSON text, hex MD5 digests, and decoding argument bytes
 * through the cast library. The JSON helpers use Android's org.json classes and catch
 * JSONException, returning whatever was built before the failure.
 */
package com.alibaba.wukong.sync;

import android.text.TextUtils;

import com.selrovel.pack.common.Cast;
import com.selrovel.pack.common.CastFactory;

import java.lang.reflect.Type;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncUtils {

	/**
	 * Cuts the simple class name at its last "Service", e.g. FooService with bar gives
	 * "/r/Foo/bar" and MyServiceImpl gives "/r/My/...". Returns null for a null class, an empty
	 * method name or an empty simple name, as anonymous classes have.
	 */
	public static String buildServicePath(Class<?> clazz, String methodName) {

		if (clazz == null || TextUtils.isEmpty(methodName)) {
			return null;
		}

		String servicePath = null;

		String className = clazz.getSimpleName();
		if (!TextUtils.isEmpty(className)) {
			int index = className.lastIndexOf("Service");
			if (index != -1) {
				className = className.substring(0, index);
			}
			servicePath = "/r/" + className + "/" + methodName;
		}

		return servicePath;
	}

	/**
	 * Each key maps to a JSON array of its values. Entries with an empty key or a null or empty
	 * list are dropped, so a map holding only such entries gives "{}" rather than null.
	 */
	public static String encodeMultiValueMap(Map<String, List<String>> headers) {
		if (null == headers || headers.isEmpty()) {
			return null;
		}

		JSONObject jsonObject = new JSONObject();

		Iterator<Map.Entry<String, List<String>>> iterator = headers.entrySet()
				.iterator();
		try {
			while (iterator.hasNext()) {
				Map.Entry<String, List<String>> entry = iterator.next();
				String key = entry.getKey();
				List<String> value = entry.getValue();
				if (!TextUtils.isEmpty(key) && null != value
						&& !value.isEmpty()) {
					JSONArray jsonArray = new JSONArray(value);
					jsonObject.put(key, jsonArray);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject.toString();
	}

	/**
	 * Reverse of encodeMultiValueMap; malformed text or a non-array value stops parsing and
	 * returns the entries read so far, possibly an empty map.
	 */
	public static Map<String, List<String>> parseMultiValueMap(String jsonStr) {
		if (TextUtils.isEmpty(jsonStr)) {
			return null;
		}

		Map<String, List<String>> headers = new HashMap<String, List<String>>();

		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			Iterator<?> iterator = jsonObject.keys();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				List<String> list = jsonArrayToList(jsonObject
						.getJSONArray(key));
				headers.put(key, list);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return headers;
	}

	private static List<String> jsonArrayToList(JSONArray jsonArray) {
		if (null == jsonArray) {
			return null;
		}

		int length = jsonArray.length();
		List<String> list = new ArrayList<String>(length);

		for (int i = 0; i < length; i++) {
			// optString gives each element in string form, so non-string elements are converted
			// rather than rejected.
			String s = jsonArray.optString(i);
			list.add(s);
		}

		return list;
	}

	/**
	 * Lowercase hex MD5, 32 characters for any non-null input; null gives null. A missing MD5
	 * provider surfaces as an unchecked IllegalStateException.
	 */
	public static String md5Hex(byte[] data) {
        if (data == null)
            return null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return toHex(md.digest(data));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Security exception", e);
        }
    }
	
	private static String toHex(byte[] buffer) {
        if (buffer != null && buffer.length > 0) {
            StringBuilder builder = new StringBuilder(buffer.length << 1);
            for (byte aBuffer : buffer) {
                // Pads values below 0x10 with a leading 0 so every byte takes two characters, e.g.
                // 0x0a becomes "0a"; the mask maps negative bytes into 0-255.
                if ((0xFF & aBuffer) < 0x10) {
                    builder.append(0);
                }
                builder.append(Integer.toHexString(0xFF & aBuffer));
            }
            return builder.toString();
        }
        // A null or empty buffer gives null rather than an empty string.
        return null;
    }
	
	/**
	 * Any decode failure is printed and gives null, so callers must check the result.
	 */
	public static Object[] castArgs(byte[] data, Type[] argClasses) {
        Cast cast = CastFactory.getCast("p");
        Object[] args = null;
        try {
            args = cast.cast(data, argClasses);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return args;
    }
	
	/**
	 * Each value is read as a string; a failure stops parsing and returns the entries collected so
	 * far.
	 */
	public static Map<String,String> parseStringMap(String jsonStr) {
		if (TextUtils.isEmpty(jsonStr)) {
			return null;
		}

		Map<String,String> headers = new HashMap<String, String>();

		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			Iterator<?> iterator = jsonObject.keys();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				String value = jsonObject.getString(key);
				headers.put(key, value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return headers;
	}
	
	/**
	 * Null keys are skipped and other keys converted with toString; values go into the JSONObject
	 * unchanged. A null or empty map gives null.
	 */
	public static<K, V> String toJsonString(Map<K, V> map) {
		if (map == null || map.isEmpty()) {
			return null;
		}

		JSONObject jsonObject = new JSONObject();

		Iterator<Map.Entry<K, V>> iterator = map.entrySet().iterator();
		try {
			while (iterator.hasNext()) {
				Map.Entry<K, V> entry = iterator.next();
				K key = entry.getKey();
				if (null != key) {
					V value = entry.getValue();
					jsonObject.put(key.toString(), value);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject.toString();
	}
}
