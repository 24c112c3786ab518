/*
 * Dispatches the /vfcore subcommands: each is gated by one of two permissions and then handed to a
 * private handler that works through the link, build store, receiver, placer, pack list, update
 * check or stats check-in given to the constructor. Results from the remote API and the placer
 * arrive in whenComplete callbacks, which hand them to the server scheduler with runTask before
 * any message is sent or the link is saved or cleared. Linking creates a key pair, sends only one
 * half and stores the other only after an accepted reply, while unlinking clears the local link
 * whatever the reply. Tab completion offers only the subcommands that the sender's permissions
 * allow.
 */
package com.vellavel.core;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

// The /vfcore command tree.
public final class CoreCommand implements TabExecutor {

  /**
   * ADMIN gates link, unlink, status, check, packs and stats; BUILDS gates builds, list and place;
   * help and tab completion filter their output by the same two.
   */
  private static final String ADMIN = "vellavel.core.admin";
  private static final String BUILDS = "vellavel.core.builds";

  /**
   * Every collaborator comes from the constructor and is never reassigned; the command keeps no
   * state of its own, so each reply reflects their state at the moment it runs.
   */
  private final JavaPlugin plugin;
  private final Api api;
  private final Link link;
  private final Builds builds;
  private final Receiver receiver;
  private final Placer placer;
  private final Packs packs;
  private final BuildsMenu menu;
  private final Updates updates;
  private final Checkin checkin;

  public CoreCommand(
    JavaPlugin plugin,
    Api api,
    Link link,
    Builds builds,
    Receiver receiver,
    Placer placer,
    Packs packs,
    BuildsMenu menu,
    Updates updates,
    Checkin checkin
  ) {
    this.plugin = plugin;
    this.api = api;
    this.link = link;
    this.builds = builds;
    this.receiver = receiver;
    this.placer = placer;
    this.packs = packs;
    this.menu = menu;
    this.updates = updates;
    this.checkin = checkin;
  }

  @Override
  public boolean onCommand(
    CommandSender sender,
    Command command,
    String label,
    String[] args
  ) {
    // No arguments falls through to help, as does any unknown word; Locale.ROOT keeps the
    // lowercasing independent of the server's locale, so "LINK" matches "link" everywhere.
    String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
    switch (sub) {
      case "link" -> {
        if (allowed(sender, ADMIN)) link(sender, label, args);
      }
      case "unlink" -> {
        if (allowed(sender, ADMIN)) unlink(sender);
      }
      case "status" -> {
        if (allowed(sender, ADMIN)) status(sender);
      }
      case "check" -> {
        if (allowed(sender, ADMIN)) {
          // The poll is started whether or not the server is linked; only the message below tells
          // the sender which case they are in.
          receiver.poll();
          Messages.info(
            sender,
            link.linked()
              ? "Checking VellaVel for builds now."
              : "This server isn't linked yet: /" + label + " link <code>.");
        }
      }
      case "builds" -> {
        // The menu needs a Player to open for, so the console is pointed at list and place
        // instead; the permission is checked only once the sender is known to be a player.
        if (!(sender instanceof Player player)) {
          Messages.error(
            sender,
            "The builds menu is for players; the console has /" +
              label +
              " list and /" +
              label +
              " place.");
        } else if (allowed(sender, BUILDS)) menu.open(player);
      }
      case "list" -> {
        if (allowed(sender, BUILDS)) list(sender, label);
      }
      case "place" -> {
        if (allowed(sender, BUILDS)) place(sender, label, args);
      }
      case "packs" -> {
        if (allowed(sender, ADMIN)) packs(sender, label, args);
      }
      case "stats" -> {
        if (allowed(sender, ADMIN)) stats(sender, label, args);
      }
      default -> help(sender, label);
    }
    // Returns true for every input, so Bukkit never prints the command's usage text; all feedback
    // goes through Messages or the handlers.
    return true;
  }

  private void link(CommandSender sender, String label, String[] args) {
    if (args.length < 2) {
      Messages.error(
        sender,
        "Usage: /" +
          label +
          " link <code>  (VellaVel: account menu, Your servers, Get a link code)"
      );
      return;
    }
    // Refuses to relink over an existing link, so a new secret never replaces one that is still
    // stored here.
    if (link.linked()) {
      Messages.error(
        sender,
        "This server is already linked as \"" +
          link.name() +
          "\" (" +
          link.owner() +
          "). /" +
          label +
          " unlink first."
      );
      return;
    }
    // Only keys[1] goes to VellaVel. keys[0] stays here and is saved only if linking succeeds.
    String[] keys = Link.newSecret();
    JsonObject body = new JsonObject();
    body.addProperty("p_code", args[1]);
    body.addProperty("p_secret_hash", keys[1]);
    body.addProperty("p_version", plugin.getPluginMeta().getVersion());
    Messages.info(sender, "Linking...");
    api
      .call("vf_link_server", body)
      .whenComplete((response, error) ->
        plugin
          .getServer()
          .getScheduler()
          .runTask(plugin, () -> {
            // Runs on the main thread via runTask; a transport failure is logged with its stack
            // trace, while the sender sees only the root cause message.
            if (error != null) {
              plugin.getLogger().log(Level.WARNING, "Linking failed", error);
              Messages.error(
                sender,
                "Couldn't reach VellaVel: " + Blueprints.rootMessage(error)
              );
              return;
            }
            // An error field means the code was refused; keys[0] is simply dropped, so a retry
            // generates a fresh pair.
            if (response.has("error")) {
              Messages.error(
                sender,
                "That code didn't work. Codes last 10 minutes: get a new one on VellaVel (account menu, Your servers)."
              );
              return;
            }
            // Saved only after VellaVel accepted the code, so a rejected or unreachable attempt
            // leaves the server unlinked.
            try {
              // The identity assigned in the reply is stored together with keys[0], the half that
              // never left this server.
              link.save(
                response.get("server_id").getAsString(),
                response.get("name").getAsString(),
                response.get("owner").getAsString(),
                keys[0]
              );
            } catch (IOException ioException) {
              // At this point the remote side has already accepted the code, so the message says
              // it is linked even though the local save failed.
              Messages.error(
                sender,
                "Linked, but couldn't save the link here: " +
                  ioException.getMessage()
              );
              return;
            }
            Messages.success(
              sender,
              "Linked as \"" +
                link.name() +
                "\" to " +
                link.owner() +
                "'s VellaVel account. Builds sent with Open in game arrive in /" +
                label +
                " builds."
            );
            plugin
              .getLogger()
              .info(
                "Linked to VellaVel as \"" +
                  link.name() +
                  "\" (" +
                  link.owner() +
                  ")."
              );
            // Polls right after a successful link so that builds already waiting arrive without
            // waiting for the next scheduled check.
            receiver.poll();
          })
      );
  }

  private void unlink(CommandSender sender) {
    if (!link.linked()) {
      Messages.info(sender, "This server isn't linked.");
      return;
    }
    JsonObject body = new JsonObject();
    body.addProperty("p_server", link.serverId());
    body.addProperty("p_secret", link.secret());
    api
      .call("vf_unlink_server", body)
      .whenComplete((response, error) ->
        plugin
          .getServer()
          .getScheduler()
          .runTask(plugin, () -> {
            // The name is read before clear() so that both messages below can still show it.
            String name = link.name();
            try {
              // The local link is cleared whether or not VellaVel answered. A network error or an
              // error reply only changes the message.
              link.clear();
            } catch (IOException ioException) {
              Messages.error(
                sender,
                "Couldn't forget the link: " + ioException.getMessage()
              );
              return;
            }
            // When error is set, response is null, so error must be tested first; the ||
            // short-circuit prevents response.has from being called in that case.
            if (error != null || response.has("error")) {
              Messages.info(
                sender,
                "Unlinked here. VellaVel couldn't be told, so remove \"" +
                  name +
                  "\" under Your servers there too."
              );
            } else {
              Messages.success(
                sender,
                "Unlinked \"" +
                  name +
                  "\". Builds already received stay in /vfcore builds."
              );
            }
          })
      );
  }

  private void status(CommandSender sender) {
    sender.sendMessage(
      Component.text(
        "── VellaVel Core " + plugin.getPluginMeta().getVersion() + " ──",
        NamedTextColor.AQUA
      )
    );
    if (link.linked()) {
      line(sender, "Linked as", "\"" + link.name() + "\", " + link.owner() + "'s account");
      // A lastCheck of 0 means no poll has finished yet; any other value is shown as a time of day
      // in the server's default locale.
      long last = receiver.lastCheck();
      line(sender, "Last check", last == 0 ? "not yet" : DateFormat.getTimeInstance(DateFormat.MEDIUM).format(new Date(last)));
      if (receiver.lastError() != null) line(sender, "Problem", receiver.lastError());
    } else {
      line(sender, "Linked", "no - on VellaVel: account menu, Your servers, Get a link code; then /vfcore link <code>");
    }
    // Both counts come from fresh calls to all(), so they reflect what is stored at this moment.
    line(sender, "Builds", builds.all().size() + " received (/vfcore builds)");
    line(sender, "Packs", packs.all().size() + (packs.offering()
      ? " offered to players"
      : " kept (offering is off in config.yml)"));
    line(sender, "Placing with", placer.engine());
    line(sender, "Usage stats", checkin.on()
      ? "shared every 30 minutes (/vfcore stats)"
      : "off (/vfcore stats)");
    // A null from available() means no newer version is known, and the Update line is left out.
    String update = updates.available();
    if (update != null) line(sender, "Update", "VellaVel Core " + update + " is out: https://builds.example/docs/server-owners/install-and-licence/#update");
  }

  /**
   * /vfcore stats [on|off]: show what's shared (and with whom), or set the
   * opt-in.
   */
  private void stats(CommandSender sender, String label, String[] args) {
    // Only an exact "on" or "off", in any case, changes the setting; any other second word falls
    // through to the read-only report below.
    if (args.length >= 2 && (args[1].equalsIgnoreCase("on") || args[1].equalsIgnoreCase("off"))) {
      boolean on = args[1].equalsIgnoreCase("on");
      // set() saves the config and cancels the timer, then restarts it when enabling, so the
      // messages below describe a state that is already in effect.
      checkin.set(on);
      if (!on) {
        Messages.success(sender, "Usage stats are off. Nothing more is sent; what was sent goes after 90 days.");
      } else if (link.linked()) {
        Messages.success(sender, "Thanks! Usage stats go to VellaVel in two minutes, then every 30 minutes. Only VellaVel's staff see them.");
      } else {
        Messages.success(sender, "Usage stats are on, and start once this server is linked (/" + label + " link <code>).");
      }
      return;
    }
    Messages.info(sender, checkin.on()
      ? "Usage stats are on: every 30 minutes this server tells VellaVel the counts below. /" + label + " stats off stops them."
      : "Usage stats are off. /" + label + " stats on sends VellaVel these counts every 30 minutes (only its staff see them, kept 90 days):");
    // The same object that a check-in posts, built whether sharing is on or off; each top-level
    // key prints as one line with its value as compact JSON, e.g. load shows {"tps":20.0,...}.
    JsonObject stats = checkin.stats();
    for (String key : stats.keySet()) line(sender, key, stats.get(key).toString());
    // A lastSent of 0 means nothing has been sent successfully yet, so the line is skipped; the
    // Problem line also appears only while sharing is on.
    if (checkin.on() && checkin.lastSent() > 0) line(sender, "Last sent",
      DateFormat.getTimeInstance(DateFormat.MEDIUM).format(new Date(checkin.lastSent())));
    if (checkin.on() && checkin.lastError() != null) line(sender, "Problem", checkin.lastError());
    Messages.info(sender, "No player names, chat or addresses. What's kept and who handles it: https://builds.example/privacy.html");
  }

  private void list(CommandSender sender, String label) {
    List<Builds.Build> all = builds.all();
    if (all.isEmpty()) {
      Messages.info(
        sender,
        "No builds yet. Send one from VellaVel with Open in game."
      );
      return;
    }
    // Numbers are 1-based positions in builds.all(); place resolves #n as index n-1 of its own
    // fresh call to builds.all().
    for (int i = 0; i < all.size(); i++) {
      Builds.Build build = all.get(i);
      sender.sendMessage(
        Component.text("#" + (i + 1) + " ", NamedTextColor.YELLOW)
          .append(Component.text(build.name(), NamedTextColor.WHITE))
          .append(
            Component.text(
              "  " +
                build.size() +
                ", from " +
                build.sender() +
                (build.hasPack() ? ", with a pack" : ""),
              NamedTextColor.GRAY
            )
          )
      );
    }
    Messages.info(
      sender,
      "Place one with /" +
        label +
        " place <#> <x> <y> <z> [world] [quarter turns]."
    );
  }

  private void place(CommandSender sender, String label, String[] args) {
    // Needs the subcommand, the build, x, y and z, which is five arguments; the world and the
    // quarter turns are an optional sixth and seventh.
    if (args.length < 5) {
      Messages.error(
        sender,
        "Usage: /" +
          label +
          " place <#> <x> <y> <z> [world] [quarter turns]  (the middle of its base goes at x y z)"
      );
      return;
    }
    List<Builds.Build> all = builds.all();
    Builds.Build build; // null when the number fits nothing
    try {
      // A leading # is stripped, so "#3" and "3" both pick the third build; numbers outside
      // 1..size give null instead of throwing.
      int number = Integer.parseInt(args[1].replace("#", ""));
      build = number >= 1 && number <= all.size()
        ? all.get(number - 1)
        : null;
    } catch (NumberFormatException e) {
      // not a number: match it as the start of a build id
      build = all.stream().filter(b -> b.id().startsWith(args[1])).findFirst().orElse(null);
    }
    // An id prefix shared by several builds resolves to the first one in list order; a null from
    // either lookup path ends here.
    if (build == null) {
      Messages.error(
        sender,
        "No build " + args[1] + ". /" + label + " list shows their numbers."
      );
      return;
    }
    final int x, y, z, quarterTurns;
    try {
      x = Integer.parseInt(args[2]);
      y = Integer.parseInt(args[3]);
      z = Integer.parseInt(args[4]);
      // floorMod keeps turns within 0..3 even for negative input: -1 becomes 3 and 5 becomes 1.
      // Turns can be given only when a world name is given as well.
      quarterTurns = args.length >= 7
        ? Math.floorMod(Integer.parseInt(args[6]), 4)
        : 0;
    } catch (NumberFormatException e) {
      Messages.error(sender, "x, y, z and the quarter turns are whole numbers.");
      return;
    }
    // The world is the sixth argument when present, else the player's own world, else the first
    // world in the server's list for the console.
    World world = args.length >= 6
      ? plugin.getServer().getWorld(args[5])
      : sender instanceof Player p
        ? p.getWorld()
        : plugin.getServer().getWorlds().getFirst();
    // Only a named lookup can yield null here, so args[5] always exists in this message.
    if (world == null) {
      Messages.error(sender, "There's no world called " + args[5] + ".");
      return;
    }
    // build is assigned in both the try and the catch, so it is not effectively final; target is a
    // final copy that the lambdas below can capture.
    final Builds.Build target = build;
    Messages.info(
      sender,
      "Placing \"" +
        target.name() +
        "\" at " +
        x +
        " " +
        y +
        " " +
        z +
        " in " +
        world.getName() +
        "..."
    );
    // The sending player is passed when there is one, and null when the console places the build.
    placer
      .place(
        builds.file(target.id()),
        world,
        x,
        y,
        z,
        quarterTurns,
        sender instanceof Player p ? p : null
      )
      .whenComplete((ignored, error) ->
        plugin
          .getServer()
          .getScheduler()
          .runTask(plugin, () -> {
            if (error != null) {
              Messages.error(
                sender,
                "Couldn't place it: " + Blueprints.rootMessage(error)
              );
              return;
            }
            Messages.success(sender, "Placed \"" + target.name() + "\".");
            // The build's pack is registered only after a successful placement, so a failed
            // placement adds no pack.
            packs.use(target);
          })
      );
  }

  private void packs(CommandSender sender, String label, String[] args) {
    // Removal needs a third argument; "packs remove" on its own falls through to the listing. The
    // shown number is 1-based, so one is subtracted before the call.
    if (args.length >= 3 && args[1].equalsIgnoreCase("remove")) {
      Packs.Pack removed;
      try {
        removed = packs.remove(Integer.parseInt(args[2]) - 1);
      } catch (NumberFormatException e) {
        // A non-numeric argument is treated the same as a number that matched no pack.
        removed = null;
      }
      if (removed == null) Messages.error(
        sender,
        "No pack " + args[2] + ". /" + label + " packs lists them."
      ); else Messages.success(
        sender,
        "Stopped using the pack from \"" + removed.build() + "\"."
      );
      return;
    }
    List<Packs.Pack> all = packs.all();
    if (all.isEmpty()) {
      Messages.info(
        sender,
        "No packs in use. Placing a build that uses its own models, skins or gear adds its pack."
      );
      return;
    }
    Messages.info(
      sender,
      packs.offering()
        ? "These packs are offered to every player:"
        : "Offering is off; merge these into your server pack:"
    );
    // The [stop] button runs "packs remove" with the same 1-based number shown beside it, so a
    // click takes the same path as typing the command.
    for (int i = 0; i < all.size(); i++) {
      Packs.Pack pack = all.get(i);
      sender.sendMessage(
        Component.text(
          "#" + (i + 1) + " from \"" + pack.build() + "\" ",
          NamedTextColor.WHITE
        )
          .append(
            Component.text("[link]", NamedTextColor.AQUA)
              .clickEvent(ClickEvent.openUrl(pack.url()))
              .hoverEvent(HoverEvent.showText(Component.text(pack.url())))
          )
          .append(Component.text(" "))
          .append(
            Component.text("[stop]", NamedTextColor.RED)
              .clickEvent(
                ClickEvent.runCommand(
                  "/" + label + " packs remove " + (i + 1)
                )
              )
              .hoverEvent(
                HoverEvent.showText(Component.text("Stop using this pack"))
              )
          )
      );
    }
  }

  private void help(CommandSender sender, String label) {
    sender.sendMessage(
      Component.text(
        "VellaVel Core: builds sent from builds.example",
        NamedTextColor.AQUA
      )
    );
    // Help lines appear only for permissions the sender holds; a sender with neither permission
    // sees just the heading.
    if (sender.hasPermission(BUILDS)) {
      helpLine(sender, label, "builds", "Builds sent from VellaVel: click one for its blueprint");
      helpLine(sender, label, "list", "The same, as a numbered list");
      helpLine(
        sender,
        label,
        "place <#> <x> <y> <z> [world] [turns]",
        "Place one by number"
      );
    }
    if (sender.hasPermission(ADMIN)) {
      helpLine(sender, label, "link <code>", "Link this server to your VellaVel account (code from Your servers)");
      helpLine(sender, label, "status", "What this server is linked to, and how it's doing");
      helpLine(sender, label, "check", "Check for new builds now");
      helpLine(sender, label, "packs", "Resource packs of placed builds");
      helpLine(sender, label, "stats [on|off]", "Share usage stats with VellaVel (off unless you turn it on)");
      helpLine(sender, label, "unlink", "Stop receiving builds");
    }
  }

  private static void helpLine(
    CommandSender sender,
    String label,
    String usage,
    String meaning
  ) {
    sender.sendMessage(
      Component.text("/" + label + " " + usage, NamedTextColor.YELLOW)
        .append(Component.text(" - " + meaning, NamedTextColor.GRAY))
    );
  }

  private static void line(CommandSender sender, String label, String value) {
    sender.sendMessage(
      Component.text(label + ": ", NamedTextColor.GRAY).append(
        Component.text(value, NamedTextColor.WHITE)
      )
    );
  }

  /**
   * Sends the denial message itself, so callers only need to skip the action when this returns
   * false.
   */
  private static boolean allowed(CommandSender sender, String permission) {
    if (sender.hasPermission(permission)) return true;
    Messages.error(sender, "You don't have permission to do that.");
    return false;
  }

  @Override
  public List<String> onTabComplete(
    CommandSender sender,
    Command command,
    String label,
    String[] args
  ) {
    // For the first argument, help is always offered, plus each group the sender's permissions
    // allow, filtered by the lowercased prefix typed so far.
    if (args.length == 1) {
      List<String> options = new ArrayList<>(List.of("help"));
      if (sender.hasPermission(BUILDS)) options.addAll(
        List.of("builds", "list", "place")
      );
      if (sender.hasPermission(ADMIN)) options.addAll(
        List.of("link", "unlink", "status", "check", "packs", "stats")
      );
      String prefix = args[0].toLowerCase(Locale.ROOT);
      return options
        .stream()
        .filter(option -> option.startsWith(prefix))
        .toList();
    }
    // Second-argument completion exists only for stats and only for ADMIN holders; every other
    // case returns an empty list, which stops Bukkit from falling back to player names.
    if (
      args.length == 2 &&
      args[0].equalsIgnoreCase("stats") &&
      sender.hasPermission(ADMIN)
    ) {
      return List.of("on", "off")
        .stream()
        .filter(option -> option.startsWith(args[1].toLowerCase(Locale.ROOT)))
        .toList();
    }
    return List.of();
  }
}
