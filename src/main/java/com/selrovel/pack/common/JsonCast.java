/*
 * Converts between JSON bytes and objects with fastjson. It handles one typed object, a JSON array
 * mapped element by element onto a list of types, and an object serialized to UTF-8 bytes.
 */
package com.selrovel.pack.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.SerializeWriter;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

public class JsonCast implements Cast {

	/**
	 * Writes slashes and tabs as escapes, skips circular-reference detection and does not sort
	 * fields.
	 */
	static SerializeWriter getJSONResponseWriter() {
		SerializeWriter output = new SerializeWriter();
		output.config(SerializerFeature.WriteSlashAsSpecial, true);
		output.config(SerializerFeature.WriteTabAsSpecial, true);
		output.config(SerializerFeature.DisableCircularReferenceDetect, true);
		output.config(SerializerFeature.SortField, false);
		return output;
	}

	protected JsonCast() {
	}

	@Override
	public Object cast(byte[] body, Type pt) throws IOException, Exception {
		return JSON.parseObject(body, pt);
	}

	@Override
	public Object[] cast(byte[] body, Type[] pts) throws IOException, Exception {
		// Element i of the array is parsed as pts[i].
		List<Object> list = JSON.parseArray(new String(body), pts);
		return list.toArray(new Object[list.size()]);
	}

	@Override
	public byte[] cast(Object obj, boolean block) throws IOException, Exception {
		// Null serializes to an empty byte array; the block flag is not read here.
		if (obj == null) {
			return new byte[0];
		}
		SerializeWriter output = null;
		JSONSerializer serializer = null;

		try {
			output = getJSONResponseWriter();
			serializer = new JSONSerializer(output);
			serializer.write(obj);
			return output.toBytes("UTF-8");
		} finally {
			// Close errors are swallowed so they do not replace the returned bytes or an earlier
			// exception.
			if (output != null) {
				try {
					output.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
