/*
 * The separators a ShellCommand puts between its parts; toString gives the shell's own text.
 */
package com.mivonia.utils.shell.command;

public enum Enumerator {
    AND("&&"),
    SEMICOLON(";"),
    END_LINE("\n");

    private final String separator;

    Enumerator(String separator) {
        this.separator = separator;
    }

    @Override
    public String toString() {
        return separator;
    }
}
