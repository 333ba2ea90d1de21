// 替身（stand-in）：Minecraft 1.21.1 的 StreamCodec（把负载写进 / 读出缓冲区）。
package net.minecraft.network.codec;

public interface StreamCodec<B, V> {
    V decode(B buf);

    void encode(B buf, V value);

    interface StreamDecoder<B, T> {
        T decode(B buf);
    }

    interface StreamMemberEncoder<B, T> {
        void encode(T value, B buf);
    }
}
