/*
 * Lets hand-written message classes plug into the protobuf MessageLite interface without generated
 * code. A subclass parses its fields from a ByteString in its constructor and passes that
 * ByteString up, and the write and size methods return or copy those bytes. newParser gives the
 * static parser that reads the full input and calls the subclass factory. readMessage lets nested
 * types read embedded messages inside a length limit.
 */
package com.obvelio.fundo.proto;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Base of the protobuf replies of the app's servers (weather, series number adaption), which the
 * app only reads. A message keeps the bytes it was parsed from, so writing it gives them back
 * unchanged; it has no builder. Retrofit's protobuf converter finds a subclass's parser in its
 * static PARSER field.
 */
public abstract class ProtoMessage implements MessageLite {

    /**
     * Reads one message body from the stream, up to its end or limit.
     */
    public interface Reader<T> {
        /**
         * Must read tags until readTag returns 0 at the pushed limit, or readMessage fails its end
         * check.
         */
        T read(CodedInputStream in) throws IOException;
    }

    /**
     * Makes a top-level message from all its bytes.
     */
    protected interface Factory<T> {
        T from(ByteString bytes) throws IOException;
    }

    /**
     * The exact bytes parsed. They are never re-encoded, so unknown fields survive writing.
     */
    private final ByteString bytes;

    protected ProtoMessage(ByteString bytes) {
        this.bytes = bytes;
    }

    /**
     * A parser that reads the whole input, then builds the message from those bytes.
     */
    protected static <T extends ProtoMessage> Parser<T> newParser(final Factory<T> factory) {
        return new AbstractParser<T>() {
            @Override
            public T parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    while (!input.isAtEnd()) {
                        out.write(input.readRawByte());
                    }
                    return factory.from(ByteString.copyFrom(out.toByteArray()));
                } catch (InvalidProtocolBufferException e) {
                    throw e;
                } catch (IOException e) {
                    throw new InvalidProtocolBufferException(e);
                }
            }
        };
    }

    /**
     * Reads a length-delimited embedded message (the wire type 2 field just tagged).
     */
    public static <T> T readMessage(CodedInputStream in, Reader<T> reader) throws IOException {
        // The length varint sets a limit so the reader sees readTag return 0 at the embedded
        // message's end. For example, after tag 0x1A a length of 5 fences the next 5 bytes.
        int oldLimit = in.pushLimit(in.readRawVarint32());
        T message = reader.read(in);
        // Throws if the reader stopped on a tag other than 0, that is, before the limit.
        in.checkLastTagWas(0);
        // Restores the outer limit so the caller continues after the embedded message.
        in.popLimit(oldLimit);
        return message;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        output.writeRawBytes(bytes);
    }

    @Override
    public int getSerializedSize() {
        return bytes.size();
    }

    @Override
    public ByteString toByteString() {
        return bytes;
    }

    @Override
    public byte[] toByteArray() {
        return bytes.toByteArray();
    }

    @Override
    public void writeTo(OutputStream output) throws IOException {
        bytes.writeTo(output);
    }

    @Override
    public void writeDelimitedTo(OutputStream output) throws IOException {
        CodedOutputStream out = CodedOutputStream.newInstance(output);
        // The length prefix is a varint of the byte count. flush is needed because
        // CodedOutputStream buffers.
        out.writeUInt32NoTag(bytes.size());
        out.writeRawBytes(bytes);
        out.flush();
    }

    @Override
    public Builder newBuilderForType() {
        throw new UnsupportedOperationException("read-only message");
    }

    @Override
    public Builder toBuilder() {
        throw new UnsupportedOperationException("read-only message");
    }

    @Override
    public boolean isInitialized() {
        // There are no required fields to check.
        return true;
    }
}
