// 替身（stand-in）：Minecraft 1.21.1 的网络缓冲区 FriendlyByteBuf，按大端序读写。
package net.minecraft.network;

import java.nio.ByteBuffer;

public class FriendlyByteBuf {
    private ByteBuffer buffer = ByteBuffer.allocate(64);
    private int readerIndex;

    private void ensure(int bytes) {
        if (buffer.remaining() < bytes) {
            ByteBuffer bigger = ByteBuffer.allocate((buffer.capacity() + bytes) * 2);
            buffer.flip();
            bigger.put(buffer);
            buffer = bigger;
        }
    }

    public FriendlyByteBuf writeInt(int value) {
        ensure(4);
        buffer.putInt(value);
        return this;
    }

    public FriendlyByteBuf writeDouble(double value) {
        ensure(8);
        buffer.putDouble(value);
        return this;
    }

    public int readInt() {
        // Reading past the written bytes gives zeros up to capacity here; Netty's buffer throws.
        int value = buffer.getInt(readerIndex);
        readerIndex += 4;
        return value;
    }

    public double readDouble() {
        double value = buffer.getDouble(readerIndex);
        readerIndex += 8;
        return value;
    }
}
