/*
 * Turns any Serializable object into a byte array with Java serialization and back, for blob
 * storage. Both directions log failures and return null rather than throw. decode returns Object,
 * so callers cast it to the stored type.
 */
package com.draverex.niaoda.common.util;

import com.draverex.niaoda.common.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 把可序列化的对象(id列表、图片列表、用户等)转成数据库blob，以及从blob还原
 */
public class IdCodec {

    public static byte[] encode(Object obj) {
        if (obj == null) {
            return null;
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(obj);
            // Closing before toByteArray flushes the stream's buffered data; without it the bytes
            // can be cut short.
            oos.close();
            return baos.toByteArray();
        } catch (IOException e) {
            Logger.error("IdCodec encode failed", e);
            return null;
        }
    }

    public static Object decode(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        try {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
            try {
                // A stored class missing from the classpath raises ClassNotFoundException, and a
                // changed serialVersionUID raises InvalidClassException, an IOException; both are
                // caught below.
                return ois.readObject();
            } finally {
                ois.close();
            }
        } catch (IOException | ClassNotFoundException e) {
            Logger.error("IdCodec decode failed", e);
            return null;
        }
    }
}
