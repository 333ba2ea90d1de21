// 替身（stand-in）：Minecraft 1.21.1 的命令分发，只认本模组发出的两种命令：
// summon <id> x y z [{Tags:[...]}] 与 data modify block x y z front_text.messages[i] set value '...'。
package net.minecraft.commands;

import com.google.gson.JsonParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;

public class Commands {
    private static final Pattern SUMMON = Pattern.compile("summon (\\S+) (\\S+) (\\S+) (\\S+)(?: (\\{.*}))?");
    private static final Pattern SIGN = Pattern.compile(
            "data modify block (-?\\d+) (-?\\d+) (-?\\d+) front_text\\.messages\\[(\\d)] set value '(.*)'");
    private static final Pattern TAG = Pattern.compile("\"([^\"]*)\"");

    /**
     * Only two command shapes are matched by regex here; Minecraft parses every registered command
     * through Brigadier.
     */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        Matcher summon = SUMMON.matcher(line);
        Matcher sign = SIGN.matcher(line);
        String result;
        try {
            if (summon.matches()) {
                result = summon(source, summon);
            } else if (sign.matches()) {
                BlockPos pos = new BlockPos(Integer.parseInt(sign.group(1)), Integer.parseInt(sign.group(2)), Integer.parseInt(sign.group(3)));
                // Only an oak sign counts as a block entity here, while Minecraft accepts any
                // block entity.
                if (!source.level().getBlockState(pos).is(Blocks.OAK_SIGN)) {
                    result = "Target block is not a block entity";
                } else {
                    String text = JsonParser.parseString(sign.group(5)).getAsJsonObject().get("text").getAsString();
                    source.level().getSignText(pos)[Integer.parseInt(sign.group(4))] = text;
                    result = "Modified block data of " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
                }
            } else {
                result = "Unknown command: " + line;
            }
        } catch (RuntimeException e) {
            result = "Invalid command: " + line;
        }
        if (!source.silent()) {
            System.out.println("[命令] " + result);
        }
    }

    private String summon(CommandSourceStack source, Matcher m) {
        ResourceLocation id = ResourceLocation.tryParse(m.group(1));
        EntityType<?> type = id == null ? null : BuiltInRegistries.ENTITY_TYPE.get(id);
        if (type == null || !type.canSummon()) {
            return "Unable to summon entity: " + m.group(1);
        }
        Entity entity = type.create(source.level());
        entity.moveTo(Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3)), Double.parseDouble(m.group(4)), 0.0F, 0.0F);
        String nbt = m.group(5);
        int tagsAt = nbt == null ? -1 : nbt.indexOf("Tags:[");
        if (tagsAt >= 0) {
            Matcher tag = TAG.matcher(nbt.substring(tagsAt, nbt.indexOf(']', tagsAt)));
            while (tag.find()) {
                entity.addTag(tag.group(1));
            }
        }
        return source.level().addFreshEntity(entity) ? "Summoned new " + id : "Unable to summon entity: " + id;
    }
}
