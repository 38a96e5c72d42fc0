/*
 * Builds a shell command line as a head string followed by an ordered list of separator and text
 * pairs, which toString joins with single spaces. Builder methods change this instance and return
 * it, so calls chain and their order is the output order.
 */
package com.mivonia.utils.shell.command;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class ShellCommand {
    /**
     * Pairs are stored in output order. getCommands hands out this live list, and append and the
     * copy constructor read another command's list through it.
     */
    private List<Pair<Enumerator, String>> commands;
    private String head;

    public ShellCommand(String head) {
        this.head = head;
        this.commands = new ArrayList<>();
    }

    public ShellCommand(ShellCommand cmd) {
        this.head = cmd.getHead();
        this.commands = new ArrayList<>();
        this.commands.addAll(cmd.getCommands());
    }

    public ShellCommand and(String next) {
        commands.add(new Pair<>(Enumerator.AND, next));
        return this;
    }

    public ShellCommand append(Enumerator separator, ShellCommand cmd) {
        commands.add(new Pair<>(separator, cmd.getHead()));
        commands.addAll(cmd.getCommands());
        return this;
    }

    public ShellCommand appendFront(Enumerator separator, ShellCommand cmd) {
        String tmp = this.head;

        this.head = cmd.head;
        this.commands.addAll(0, cmd.getCommands());
        // Example: this has head b and commands [P], and cmd has head a and [(AND, x)]. The result
        // has head a and [(AND, x), (separator, b), P], so the old head comes right after cmd's
        // pairs.
        this.commands.add(cmd.getCommands().size(), new Pair<>(separator, tmp));

        return this;
    }

    public ShellCommand end(String end) {
        commands.add(new Pair<>(Enumerator.END_LINE, end));
        return this;
    }

    public ShellCommand enumerate(String next) {
        commands.add(new Pair<>(Enumerator.SEMICOLON, next));
        return this;
    }

    public List<Pair<Enumerator, String>> getCommands() {
        return commands;
    }

    public String getHead() {
        return head;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(head);

        for (Pair<Enumerator, String> cmd : commands) {
            result.append(" ").append(cmd.first.toString()).append(" ").append(cmd.second);
        }

        return result.toString();
    }
}
