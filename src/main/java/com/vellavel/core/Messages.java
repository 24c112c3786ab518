/*
 * Sends chat lines to a command sender, each starting with the same aqua and dark gray prefix:
 * info is gray, success green and error red, while withButton adds a part the player can click to
 * run a command.
 */
package com.vellavel.core;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;

/** Prefixed chat lines. */
public final class Messages {

    /**
     * Shared by every method; Adventure components are immutable, so each append builds a new
     * component and PREFIX itself never changes.
     */
    private static final Component PREFIX = Component.text("VellaVel ", NamedTextColor.AQUA)
            .append(Component.text("» ", NamedTextColor.DARK_GRAY));

    private Messages() {}

    public static void info(CommandSender to, String text) {
        to.sendMessage(PREFIX.append(Component.text(text, NamedTextColor.GRAY)));
    }

    public static void success(CommandSender to, String text) {
        to.sendMessage(PREFIX.append(Component.text(text, NamedTextColor.GREEN)));
    }

    public static void error(CommandSender to, String text) {
        to.sendMessage(PREFIX.append(Component.text(text, NamedTextColor.RED)));
    }

    /** A line with a text part and a clickable, hoverable part (Adventure). */
    public static void withButton(CommandSender to, String text, String label, String command, String hover) {
        // The space after text separates it from the label; clicking the label makes the client
        // run command, and hovering shows hover.
        to.sendMessage(PREFIX
                .append(Component.text(text + " ", NamedTextColor.GRAY))
                .append(Component.text(label, NamedTextColor.AQUA)
                        .clickEvent(ClickEvent.runCommand(command))
                        .hoverEvent(HoverEvent.showText(Component.text(hover)))));
    }
}
