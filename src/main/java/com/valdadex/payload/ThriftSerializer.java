/*
 * Converts EncryptedPayload to and from bytes with Thrift's binary protocol. Both directions use
 * the same protocol, so bytes from serialize read back through deserialize. Each call builds its
 * own serializer or deserializer, so the class keeps no state between calls.
 */
package com.valdadex.payload;

import org.apache.thrift.TDeserializer;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TBinaryProtocol;

/**
 * Serializes and deserializes payloads.
 */
public class ThriftSerializer {

    /**
     * Method to serialize payload
     * @throws org.apache.thrift.TException
     */
    public byte[] serialize(EncryptedPayload payload) throws TException {
        TSerializer serializer = new TSerializer(new TBinaryProtocol.Factory());
        return serializer.serialize(payload);
    }

    /**
     * Method to deserialize payload
     * @throws org.apache.thrift.TException
     */
    public EncryptedPayload deserialize(byte[] byteArray) throws TException {
        TDeserializer deserializer = new TDeserializer(new TBinaryProtocol.Factory());
        EncryptedPayload payload = new EncryptedPayload();
        // Fills the fresh payload in place; bytes that do not parse as an EncryptedPayload raise
        // TException.
        deserializer.deserialize(payload, byteArray);
        return payload;
    }
}
