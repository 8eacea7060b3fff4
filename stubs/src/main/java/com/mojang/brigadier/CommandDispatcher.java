// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** Keeps a tree of commands and runs command lines against it (words split by spaces). */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public ParseResults<S> parse(String input, S source) {
        return parse(new StringReader(input), source);
    }

    /** Parses the line from the reader's cursor on; the results keep the whole line. */
    public ParseResults<S> parse(StringReader command, S source) {
        String input = command.getString();
        CommandNode<S> node = root;
        Map<String, Object> arguments = new LinkedHashMap<>();
        String rest = command.getRemaining();
        String error = null;
        while (!rest.isEmpty()) {
            CommandNode<S> next = null;
            String consumed = null;
            for (CommandNode<S> child : node.getChildren()) {
                if (child instanceof LiteralCommandNode<S> literal) {
                    String word = rest.split(" ", 2)[0];
                    if (word.equals(literal.getLiteral())) {
                        next = child;
                        consumed = word;
                        break;
                    }
                } else if (child instanceof ArgumentCommandNode<S, ?> argument) {
                    try {
                        com.mojang.brigadier.StringReader reader = new com.mojang.brigadier.StringReader(rest);
                        Object value = argument.getType().parse(reader);
                        arguments.put(argument.getName(), value);
                        next = child;
                        consumed = rest.substring(0, reader.getCursor());
                        break;
                    } catch (CommandSyntaxException e) {
                        error = e.getMessage();
                    }
                }
            }
            // A matching child whose requirement fails ends the parse here with an error, whereas
            // Brigadier skips children the source cannot use and keeps trying the rest.
            if (next == null || next.getRequirement() != null && !next.getRequirement().test(source)) {
                if (error == null) error = "Unknown or incomplete command: " + input;
                break;
            }
            node = next;
            rest = rest.substring(consumed.length()).stripLeading();
        }
        if (rest.isEmpty()) error = null;
        return new ParseResults<>(input, source, node, new CommandContext<>(source, input, arguments, node.getCommand()), error);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.error() != null) throw new CommandSyntaxException(parse.error());
        Command<S> command = parse.context().getCommand();
        if (command == null) throw new CommandSyntaxException("Unknown or incomplete command: " + parse.input());
        return command.run(parse.context());
    }

    /** Names of the children of the node reached that start with the last word typed. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.input();
        String last = input.endsWith(" ") ? "" : input.substring(input.lastIndexOf(' ') + 1);
        // Only child names that start with the last word are offered, whereas Brigadier asks each
        // child node, so an argument node gives its custom or type suggestions, never its name.
        List<String> names = parse.node().getChildren().stream().map(CommandNode::getName).filter(n -> n.startsWith(last)).toList();
        return CompletableFuture.completedFuture(new Suggestions(input.length() - last.length(), names));
    }
}
