// 替身（stand-in）：NeoForge 21.1 的 IPayloadContext，只保留本模组调用的成员。
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

public interface IPayloadContext {
    CompletableFuture<Void> enqueueWork(Runnable task);
}
