// Stand-in for the Paper server API (not the real Command): only the members MIP calls.
package org.bukkit.command;

/**
 * A named command.
 */
public abstract class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
