/*
 * Round-trips one object through Kryo byte arrays, building a fresh Kryo with reference tracking
 * off on each call; both methods log any exception and return null.
 */
package org.zalvilor.serializer;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.zalvilor.os.HawkException;

/**
 * 简单kryo序列化工具类
 */
public class HawkSerializer {
	public static <T> byte[] serialize(T obj) {
		Output output = null;
		try {
			Kryo kryo = new Kryo();
			kryo.setReferences(false);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			output = new Output(baos);
			// writeObject records no class name, so deserialize must be given the same class that
			// was written.
			kryo.writeObject(output, obj);
			// Flush moves Output's buffered bytes into baos; without it toByteArray may return an
			// incomplete array.
			output.flush();
	
			return baos.toByteArray();
		} catch (Exception e) {
			HawkException.catchException(e);
		} finally {
			if (null != output) {
				output.close();
			}
		}
		return null;
	}
	
	public static <T> T deserialize(byte[] bytes, Class<T> classType) {
		Input input = null;
		try {
			Kryo kryo = new Kryo();
			kryo.setReferences(false);
			
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			input = new Input(bais);
			return kryo.readObject(input, classType);
		} catch (Exception e) {
			HawkException.catchException(e);
		} finally {
			if (null != input) {
				input.close();
			}
		}
		return null;
	}

}
