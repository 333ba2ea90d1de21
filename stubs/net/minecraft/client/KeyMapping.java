// 替身（stand-in）：Minecraft 1.21.1 的按键绑定：记录按下次数，consumeClick 逐次取出。
package net.minecraft.client;

public class KeyMapping {
    private final String name;
    private final int key;
    private final String category;
    private int clickCount;

    public KeyMapping(String name, int key, String category) {
        this.name = name;
        this.key = key;
        this.category = category;
    }

    public boolean matches(int keyCode) {
        return key == keyCode;
    }

    /**
     * An instance method here, whereas Minecraft's click is static and looks up the mapping by
     * key.
     */
    public void click() {
        clickCount++;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }
}
