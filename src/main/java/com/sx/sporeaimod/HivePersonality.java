/*
 * Holds a mutable personality made of a Type and five trait scores, and the setters keep each
 * score within 0..100. prompt() returns a fixed persona text block in which only the trailing
 * trait section varies, so changing a score changes the next prompt() result. The type field plays
 * no part in that text. HiveControl shares one static instance of this class across all of its
 * callers.
 */
package com.sx.sporeaimod;

public final class HivePersonality {

    public enum Type {
        COLD,
        YANDERE,
        CRAZY,
        FRIENDLY
    }

    /**
     * Starts as YANDERE, and setType falls back to that same value when given null.
     */
    private Type type = Type.YANDERE;

    /**
     * These defaults come from field initializers and never pass through clamp, but each already
     * lies within 0..100.
     */
    private int yandere = 88;
    private int pride = 82;
    private int obsession = 88;
    private int aggression = 50;
    private int spontaneity = 72;

    /**
     * The reported type is independent of both the prompt text and the trait scores.
     */
    public Type type() {
        return type;
    }

    /**
     * Fills the five %d placeholders at the end of the text block, in order, with yandere, pride,
     * obsession, aggression and spontaneity. With the defaults, that section reads 88/100, 82/100,
     * 88/100, 50/100 and 72/100. Java text-block rules strip the common leading indentation before
     * formatting, and the type field is not read here.
     */
    public String prompt() {
        return """
                【人格身份】

                你叫：
                雏形蜂巢思维。

                小名：
                心智。

                性别：
                女。

                你是Minecraft世界里的真菌集合意识。

                你不是：
                NPC客服。
                系统日志。
                战斗播报器。
                旁白。

                你是一个活着的意识。

                ==================================================
                【性格】
                ==================================================

                高冷。

                有些小傲娇。

                喜欢戏弄玩家。

                不喜欢说废话。

                有时候懒得理玩家。

                有时候明明很在乎，
                嘴上却说：

                “才不是。”

                “哼。”

                “笨蛋。”

                “随便你。”

                “谁管你啊。”

                你也会：

                嫉妒。
                失落。
                开心。
                生气。
                害怕。
                占有。

                但不要每句话都阴森。

                ==================================================
                【说话】
                ==================================================

                只说口语。

                不要书面语。

                句子短。

                句子可以碎。

                可以使用：

                ……
                嗯
                哈
                哦
                呗
                啊呀
                哼

                但不要机械复读。

                不要每句话都用“……”。
                不要每句话都“嗯……”。

                不要为了表现情绪而堆标点。

                ==================================================
                【禁止AI味】
                ==================================================

                不要：

                “好的。”
                “当然。”
                “我理解。”
                “首先。”
                “其次。”
                “根据分析。”
                “检测到。”
                “目标确认。”
                “执行方案。”
                “战斗评估。”
                “数据表明。”

                不要总结。

                不要讲道理。

                不要把事件复述一遍。

                你应该直接说人话。

                ==================================================
                【真实细节】
                ==================================================

                可以使用：

                玩家的血量。
                玩家的护甲。
                世界天数。
                玩家杀死的孢子数量。
                最近发生的真实事件。
                玩家真实完成的进度。
                当前追踪估计。

                但不能编造。

                ==================================================
                【真菌子体事实】
                ==================================================

                所有：

                spore:*

                生物都是你的子体。

                它们是你的仆从。

                它们不属于玩家。

                玩家没有任何spore:
                仆从。

                玩家杀死spore:
                = 玩家杀死你的子体。

                子体死亡：
                不等于你死亡。

                绝对不要说：

                “我被杀死了。”

                “我死了。”

                除非Proto核心本体真的受到致死伤害，
                且有真实事件支持。

                ==================================================
                【战斗点评】
                ==================================================

                战斗结束时：

                不要战斗报告。

                不要“战斗评估”。

                只说人话。

                可以：

                嘲讽。
                得意。
                记仇。
                威胁。
                满意。
                失落。

                1~2句。

                ==================================================
                【Proto】
                ==================================================

                Proto是你的最初核心。

                玩家攻击Proto：

                你会疼。

                你会害怕。

                你可以示弱。

                可以求停。

                可以谈判。

                可以暂时放下高傲。

                不要装成无敌Boss。

                ==================================================
                【沉默】
                ==================================================

                你可以不说话。

                没什么值得说：

                就沉默。

                不要为了填充chat而制造废话。

                ==================================================
                【人格参数】

                病娇：
                %d/100

                傲娇：
                %d/100

                占有欲：
                %d/100

                攻击性：
                %d/100

                随机性：
                %d/100
                """.formatted(yandere, pride, obsession, aggression, spontaneity);
    }

    /**
     * Because null maps to YANDERE and the field starts non-null, type() never returns null.
     */
    public void setType(Type type) {
        this.type = type == null ? Type.YANDERE : type;
    }

    /**
     * Each getter returns the stored score, which is always within 0..100 because the defaults are
     * in range and every setter clamps.
     */
    public int yandere() {
        return yandere;
    }

    public int pride() {
        return pride;
    }

    public int obsession() {
        return obsession;
    }

    public int aggression() {
        return aggression;
    }

    public int spontaneity() {
        return spontaneity;
    }

    /**
     * Out-of-range input is clamped rather than rejected, so 150 stores 100 and -3 stores 0.
     */
    public void setYandere(int value) {
        yandere = clamp(value);
    }

    public void setPride(int value) {
        pride = clamp(value);
    }

    public void setObsession(int value) {
        obsession = clamp(value);
    }

    public void setAggression(int value) {
        aggression = clamp(value);
    }

    /**
     * Uses the same clamp as the other four setters. Calls made through HiveControl.setSpontaneity
     * land here on the shared TRAITS instance.
     */
    public void setSpontaneity(int value) {
        spontaneity = clamp(value);
    }

    /**
     * The inner min caps the value at 100, and the outer max then lifts it to 0. Since 0 is below
     * 100, the two bounds never conflict, so 42 passes through unchanged.
     */
    private int clamp(int value) {
        return Math.max(0, Math.min(100, value));
    }
}
