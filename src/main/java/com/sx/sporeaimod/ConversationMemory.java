/*
 * Keeps a bounded, rolling log of player and hive chat turns and renders the newest ones as prompt
 * text. Both public add methods go through add, which trims the text, drops blank messages and
 * immediate repeats, and evicts the oldest turns beyond the storage cap. toPrompt then prints only
 * the most recent few, one speaker-labelled line each.
 */
package com.sx.sporeaimod;

import java.util.ArrayDeque;
import java.util.Deque;

public final class ConversationMemory {
    private static final int MAX_STORED_TURNS = 18;
    private static final int MAX_PROMPT_TURNS = 6;

    private final Deque<Turn> turns = new ArrayDeque<>();

    public void addPlayer(String message) {
        add("PLAYER", message);
    }

    public void addHive(String message) {
        add("HIVE", message);
    }

    private void add(String speaker, String message) {
        if (message == null || message.isBlank()) {
            return;
        }

        String clean = message.trim();

        if (!turns.isEmpty()) {
            Turn last = turns.peekLast();

            // Only a back-to-back duplicate from the same speaker is dropped. The same text from
            // the other speaker, or repeated after another turn, is still stored.
            if (last.speaker().equals(speaker) && last.message().equals(clean)) {
                return;
            }
        }

        turns.addLast(new Turn(speaker, clean));

        while (turns.size() > MAX_STORED_TURNS) {
            turns.removeFirst();
        }
    }

    public String toPrompt() {
        if (turns.isEmpty()) {
            return "最近没有特别的对话。";
        }

        StringBuilder builder = new StringBuilder();
        // For example, with 18 stored turns skip is 12, so turns 13 to 18 are printed. With 4
        // stored turns skip is 0 and all of them are printed.
        int skip = Math.max(0, turns.size() - MAX_PROMPT_TURNS);
        int index = 0;

        for (Turn turn : turns) {
            if (index++ < skip) {
                continue;
            }

            builder.append(turn.speaker());
            builder.append("：");
            builder.append(turn.message());
            builder.append('\n');
        }

        return builder.toString();
    }

    public record Turn(String speaker, String message) {
    }
}
