/*
 * Converts between the pack format of MessageReader and MessageWriter and objects. Decoding reads
 * either one value or every remaining value and hands them to Converter for the target types.
 * Encoding writes one value, or each element of an array as its own value, which is the layout the
 * multi-type decode reads back.
 */
package com.selrovel.pack.common;

import com.alibaba.wukong.auth.LengthLimitedInput;
import com.selrovel.idl.Converter;
import com.selrovel.idl.MessageReader;
import com.selrovel.idl.MessageWriter;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PackCast implements Cast {

	protected PackCast() {
	}

	public Object cast(byte[] body, Type pt) throws Exception {
		ByteArrayInputStream bai = null;
		try {
			bai = new ByteArrayInputStream(body);
			// The reader is bounded to the body's length.
			MessageReader pr = new MessageReader(new LengthLimitedInput(bai, body.length));
			return Converter.castByType(pt, pr.getNextValue());
		} finally {
			if (bai != null) {
				try {
					bai.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public Object[] cast(byte[] body, Type[] pt) throws Exception {
		ByteArrayInputStream bai = null;
		try {
			bai = new ByteArrayInputStream(body);
			MessageReader pr = new MessageReader(new LengthLimitedInput(bai, body.length));
			List<Object> parameters = new ArrayList<Object>();
			while (pr.hasMore()) {
				parameters.add(pr.getNextValue());
			}
			// The value count must equal the type count; three packed values against two types
			// throws.
			if (parameters.size() != pt.length) {
				throw new Exception("pack error");
			}
			return Converter.batchCast(pt, parameters.toArray());
		} finally {
			if (bai != null) {
				try {
					bai.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public byte[] cast(Object obj, boolean op) throws Exception {
		MessageWriter pw = null;
		try {
			pw = new MessageWriter();
			
			// With op true, obj is written as one value even when it is an array.
			if (op) {
				pw.write(obj);
			} else {
				Class<?> clazz = obj.getClass();
				if (!clazz.isArray()) {
					pw.write(obj);
				} else {
					int len = Array.getLength(obj);
					for (int i = 0; i < len; i++) {
						Object oo = Array.get(obj, i);
						pw.write(oo);
					}
				}
			}
			
			return pw.toByteArray();
		} finally {
			if (pw != null) {
				try {
					pw.close();
				} catch (Exception e) {
				}
			}
		}
	}

}
