/*
 * Converts objects to and from byte arrays with standard Java serialization. Both directions log
 * failures through LogUtil and return null instead of throwing, so a null result can also come
 * from an error.
 */
package com.lorvezo.vpn.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SerializeUtil {

    // 对一个对象进行序列化
    public static byte[] serialize(Object object) {
        try (
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos)) {
            // The object and everything it references must be Serializable, otherwise
            // NotSerializableException, an IOException, leads to null.
            oos.writeObject(object);
            return baos.toByteArray();
        } catch (IOException ex) {
            LogUtil.e(ex);
        }
        return null;
    }

    // 对一个进行反序列化
    public static Object deSerialize(byte[] bytes) {
        try {
            try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
                // Any exception, including ClassNotFoundException or a null array, is logged and
                // gives null; a serialized null also comes back as null.
                return ois.readObject();
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return null;
    }

}
