// Stand-in for Brigadier's CommandDispatcher: holds the literal command trees and runs a typed line.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.put(command.getLiteral(), command);
    }

    /** Runs a line without its leading slash; a node the source may not use counts as unknown. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, LiteralArgumentBuilder<S>> level = roots;
        Command<S> command = null;
        for (String word : input.trim().split("\\s+")) {
            LiteralArgumentBuilder<S> node = level.get(word);
            if (node == null || !node.canUse(source)) {
                command = null;
                break;
            }
            command = node.getCommand();
            level = node.getChildren();
        }
        if (command == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return command.run(new CommandContext<>(source));
    }
}
