package com.vellavel.core;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Optional usage stats: one check-in to VellaVel every 30 minutes, but only
 * for servers that opted in with {@code share-stats: true}. Default is off.
 */
public final class Checkin implements Listener {

  /**
   * Scheduler delays are counted in server ticks. At 20 ticks a second, 2400 is 120 s and 36000 is
   * 1800 s.
   */
  private static final long FIRST = 2400L; // two minutes after enable
  private static final long EVERY = 36000L; // 30 minutes

  // Companion plugins reported by name and version when enabled.
  private static final List<String> COMPANIONS = List.of(
    "FastAsyncWorldEdit",
    "WorldEdit",
    "LuckPerms",
    "Vault",
    "VaultUnlocked",
    "Essentials",
    "PlaceholderAPI",
    "MythicMobs",
    "ModelEngine",
    "AuraSkills",
    "mcMMO",
    "WorldGuard",
    "CoreProtect",
    "GrimAC",
    "floodgate",
    "Geyser-Spigot",
    "TAB",
    "AnimatedScoreboard",
    "FeatherBoard",
    "ItemsAdder",
    "Oraxen",
    "Nexo",
    "SkinsRestorer",
    "Citizens",
    "ProtocolLib",
    "packetevents"
  );

  private final JavaPlugin plugin;
  private final Api api;
  private final Link link;
  /**
   * Builds received since the last accepted check-in. send() takes the count and zeroes it, and a
   * failed or rejected call adds it back, so a build only leaves the count once a check-in
   * succeeds.
   */
  private final AtomicInteger received = new AtomicInteger();
  /**
   * Highest online count since the last send. schedule() and send() reset it to the current count,
   * and each join raises it.
   */
  private int peak;
  private BukkitTask task;
  /**
   * Volatile because the check-in callback writes these and /vfcore stats reads them.
   */
  private volatile long lastSent;
  private volatile String lastError;

  public Checkin(JavaPlugin plugin, Api api, Link link) {
    this.plugin = plugin;
    this.api = api;
    this.link = link;
  }

  /** Reads the opt-in each time, so a reload applies at the next check-in. */
  public boolean on() {
    return plugin.getConfig().getBoolean("share-stats", false);
  }

  public void start() {
    // Registered even when sharing is off, so turning sharing on later never needs a second
    // registration, which would deliver each join twice.
    plugin.getServer().getPluginManager().registerEvents(this, plugin);
    if (on()) schedule();
  }

  public void stop() {
    if (task != null) {
      task.cancel();
      task = null;
    }
  }

  /** Turns it on or off (/vfcore stats on|off): saved, and applied at once. */
  public void set(boolean enabled) {
    plugin.getConfig().set("share-stats", enabled);
    plugin.saveConfig();
    // Cancel first so that turning sharing on twice never leaves two timers running.
    stop();
    if (enabled) schedule();
  }

  private void schedule() {
    // Start from the current count so the first check-in does not carry a peak from before the
    // opt-in.
    peak = plugin.getServer().getOnlinePlayers().size();
    task = plugin
      .getServer()
      .getScheduler()
      .runTaskTimer(plugin, this::send, FIRST, EVERY);
  }

  /** {@code 0} until the first successful send. */
  public long lastSent() {
    return lastSent;
  }

  public String lastError() {
    return lastError;
  }

  /** Counts a received build toward the next check-in. */
  public void received() {
    received.incrementAndGet();
  }

  @EventHandler
  public void onJoin(PlayerJoinEvent event) {
    peak = Math.max(peak, plugin.getServer().getOnlinePlayers().size());
  }

  private void send() {
    // Checked on every run: until the server is linked nothing is sent, and a reload that turns
    // sharing off stops sending even though the timer keeps running.
    if (!link.linked() || !on()) return;
    JsonObject body = new JsonObject();
    body.addProperty("p_server", link.serverId());
    body.addProperty("p_secret", link.secret());
    body.addProperty("p_version", plugin.getPluginMeta().getVersion());
    body.add("p_stats", stats());
    // The count is zeroed before the call. Builds that arrive while the call is in flight go to
    // the next check-in.
    int sentBuilds = received.getAndSet(0);
    peak = plugin.getServer().getOnlinePlayers().size();
    api
      .call("vf_server_checkin", body)
      .whenComplete((response, error) -> {
        if (error != null) {
          // keep the count for the next try
          received.addAndGet(sentBuilds);
          // The cause's message is preferred, so a wrapping exception reports the underlying
          // problem. String.valueOf turns a null message into "null", so the equals check never
          // sees null.
          String message = String.valueOf(
            error.getCause() != null
              ? error.getCause().getMessage()
              : error.getMessage()
          );
          if (!message.equals(lastError)) plugin
            .getLogger()
            .log(Level.FINE, "Stats check-in failed", error); // one notice per problem, not per 30 min
          lastError = message;
        } else if (response.has("error")) {
          // rejected: keep the count for the next try (/vfcore stats shows this)
          received.addAndGet(sentBuilds);
          // This text appears as "Problem" in /vfcore stats.
          lastError = "too_soon".equals(response.get("error").getAsString())
            ? "VellaVel takes one check-in every 10 minutes, so it skipped one sent sooner; the next goes as planned"
            : "VellaVel said " + response.get("error").getAsString();
        } else {
          lastError = null;
          // Milliseconds since the epoch. lastSent() stays 0 until this branch first runs.
          lastSent = System.currentTimeMillis();
        }
      });
  }

  /**
   * Exactly the object posted with the opt-in, nothing more: the same block
   * `/vfcore stats` shows. Counts, versions, load and the companion plugin
   * names and versions only - never a player name, UUID, IP, chat or coordinate.
   */
  public JsonObject stats() {
    Server server = plugin.getServer();
    JsonObject players = new JsonObject();
    int online = server.getOnlinePlayers().size();
    players.addProperty("online", online);
    // The reported peak is never below the current online count.
    players.addProperty("peak", Math.max(peak, online));
    players.addProperty("max", server.getMaxPlayers());
    // Bedrock players counted only when Floodgate is enabled
    if (server.getPluginManager().isPluginEnabled("floodgate"))
      players.addProperty(
        "bedrock",
        server
          .getOnlinePlayers()
          .stream()
          .filter(Checkin::bedrock)
          .count()
      );

    JsonObject load = new JsonObject();
    // Index 1 is the 5-minute average, rounded to one decimal: 19.97 → 199.7 → 200 → 20.0.
    load.addProperty("tps", Math.round(Bukkit.getTPS()[1] * 10.0) / 10.0); // 5 min
    load.addProperty(
      "mspt",
      Math.round(Bukkit.getAverageTickTime() * 10.0) / 10.0
    );
    Runtime runtime = Runtime.getRuntime();
    load.addProperty(
      "memory_mb",
      (runtime.totalMemory() - runtime.freeMemory()) >> 20
    );
    load.addProperty("memory_max_mb", runtime.maxMemory() >> 20);
    load.addProperty("cores", runtime.availableProcessors());

    JsonObject versions = new JsonObject();
    versions.addProperty("paper", server.getVersion());
    versions.addProperty("minecraft", server.getMinecraftVersion());
    versions.addProperty("java", System.getProperty("java.version"));
    versions.addProperty("core", plugin.getPluginMeta().getVersion());
    // Looked up once and used for both its version and its usage block.
    Plugin dungeons = dungeons(server);
    if (dungeons != null) versions.addProperty(
      "adventure",
      dungeons.getPluginMeta().getVersion()
    );

    JsonArray companions = new JsonArray();
    for (String name : COMPANIONS) {
      Plugin companion = server.getPluginManager().getPlugin(name);
      // Only enabled plugins are listed; installed but disabled ones are left out. The name comes
      // from COMPANIONS, not from the plugin.
      if (companion != null && companion.isEnabled()) companions.add(
        name + " " + companion.getPluginMeta().getVersion()
      );
    }

    JsonObject core = new JsonObject();
    // get() does not reset the count. Only send() does, so showing the stats never uses up builds.
    core.addProperty("builds_received", received.get());

    JsonObject root = new JsonObject();
    root.add("players", players);
    root.add("load", load);
    root.add("versions", versions);
    root.add("companions", companions);
    root.add("core", core);
    JsonElement adventure = adventure(dungeons);
    if (adventure != null) root.add("adventure", adventure);
    return root;
  }

  /**
   * VellaVel Adventure's own usage block, read reflectively through its
   * usageStats method; null when it is missing, disabled or gives no map.
   */
  private static JsonElement adventure(Plugin dungeons) {
    if (dungeons == null || !dungeons.isEnabled()) return null;
    try {
      // Reflection avoids any compile-time dependency. Any failure, including an exception thrown
      // inside usageStats, leaves the block out.
      Object usage = dungeons.getClass().getMethod("usageStats").invoke(dungeons);
      return usage instanceof Map<?, ?> block
        ? new Gson().toJsonTree(block)
        : null;
    } catch (ReflectiveOperationException | RuntimeException ignored) {
      return null;
    }
  }

  /** VellaVel Adventure under either of its plugin names. */
  static Plugin dungeons(Server server) {
    Plugin found = server.getPluginManager().getPlugin("VFDungeons");
    // If both names are installed, VFDungeons is used.
    return found != null ? found : server.getPluginManager().getPlugin("VellaVelAdventure");
  }

  private static boolean bedrock(Player player) {
    // Floodgate UUIDs have zero most-significant bits
    return player.getUniqueId().getMostSignificantBits() == 0L;
  }
}
