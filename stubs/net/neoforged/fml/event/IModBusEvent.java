// 替身（stand-in）：NeoForge 21.1（FML）的 IModBusEvent 标记接口，只保留本模组调用的成员。
package net.neoforged.fml.event;

public interface IModBusEvent {
}
