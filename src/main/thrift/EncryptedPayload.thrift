// The locked form of text, data and files, serialized by ThriftSerializer with TBinaryProtocol.
// The Java class under src/main/java/com/valdadex/payload is generated from this file with
// thrift 0.17.0: thrift --gen java:generated_annotations=suppress -out src/main/java src/main/thrift/EncryptedPayload.thrift
namespace java com.valdadex.payload

struct EncryptedPayload {
  1: i32 version,
  2: binary data,
  3: i32 policy,
  4: i32 mode,
  5: optional string keyId,
  6: binary iv
}
