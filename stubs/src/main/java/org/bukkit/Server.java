// Stand-in for Paper's server (see README): not Paper. It loads plugins/*.jar, enables them, runs
// their commands, events and tasks, and keeps players and worlds in memory; console lines drive it.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private static final List<String> FACES = List.of("south", "west", "north", "east");

    private final File folder;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler(this);
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final List<World> worlds = List.of(new World("world"));
    private final Logger logger = logger("");
    private final CommandSender console = new CommandSender() {
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String name) { return true; }
        @Override public void sendMessage(Component message) {
            logger.info(PlainTextComponentSerializer.plainText().serialize(message));
        }
    };
    private volatile boolean running = true;
    private volatile double tickMillis;

    /** A server in folder (its logs/ and plugins/), printing its console to out. */
    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
    }

    public File getWorldContainer() { return folder; }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public Logger getLogger() { return logger; }
    /**
     * Returns the live list that join adds to, unlike Paper, whose collection callers cannot
     * modify.
     */
    public Collection<? extends Player> getOnlinePlayers() { return players; }
    /**
     * A fixed 20 in this stub, unlike Paper, which returns the configured player limit.
     */
    public int getMaxPlayers() { return 20; }
    public String getVersion() { return "stand-in (MC: 1.21.4)"; }
    public String getMinecraftVersion() { return "1.21.4"; }
    public List<World> getWorlds() { return worlds; }
    /**
     * Exact name only in this stub; Paper also finds a command by one of its aliases.
     */
    public PluginCommand getPluginCommand(String name) { return commands.get(name); }

    public World getWorld(String name) {
        return worlds.stream().filter(world -> world.getName().equals(name)).findFirst().orElse(null);
    }

    public double getAverageTickTime() { return tickMillis; }

    /**
     * All three entries here are one figure from the smoothed tick time, at most 20, unlike Paper,
     * whose array holds separate 1-, 5- and 15-minute averages.
     */
    public double[] getTPS() {
        double tps = 1000 / Math.max(50, tickMillis);
        return new double[] {tps, tps, tps};
    }

    public BlockData createBlockData(String data) { return BlockData.parse(data); }

    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size <= 0 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Chest size " + size);
        return new Inventory(owner, size, title);
    }

    /** A permission's default from the plugin.yml files: "true", "false", "op" or null. */
    public String permissionDefault(String permission) { return permissionDefaults.get(permission); }

    /** Prints a console line. */
    public synchronized void print(String line) {
        out.println(line);
    }

    /** A logger whose records go to the console and, while running, logs/latest.log, behind [name]. */
    public Logger logger(String name) {
        Logger log = new Logger(name, null) {};
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String line = String.format("[%tT] [%s/%s]: %s%s", record.getMillis(), Thread.currentThread().getName(),
                        record.getLevel(), name.isEmpty() ? "" : "[" + name + "] ", record.getMessage());
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    line += System.lineSeparator() + trace.toString().stripTrailing();
                }
                synchronized (Server.this) {
                    print(line);
                    // Like a real server's, the log file is closed once the server has stopped.
                    if (running) try {
                        Files.createDirectories(folder.toPath().resolve("logs"));
                        Files.writeString(folder.toPath().resolve("logs/latest.log"), line + System.lineSeparator(),
                                StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    } catch (IOException ignored) { /* the console still has it */ }
                }
            }

            @Override public void flush() {}
            @Override public void close() {}
        });
        return log;
    }

    /** Loads each plugins/*.jar. */
    public void loadPlugins() throws IOException {
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) return;
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                loadPlugin(new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()));
            } catch (ReflectiveOperationException | RuntimeException e) {
                logger.log(Level.SEVERE, "Could not load " + jar, e);
            }
        }
    }

    /** Loads the plug-in whose plugin.yml the class loader holds: its main class, commands and permissions. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(ClassLoader loader) throws IOException, ReflectiveOperationException {
        Map<String, Object> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("no plugin.yml");
            yml = new Yaml().load(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) yml.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, new PluginMeta((String) yml.get("name"), String.valueOf(yml.get("version"))), loader);
        ((Map<String, Object>) yml.getOrDefault("commands", Map.of()))
                .keySet().forEach(name -> commands.put(name, new PluginCommand(name, plugin)));
        ((Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of()))
                .forEach((name, permission) -> permissionDefaults.put(name, String.valueOf(permission.get("default"))));
        pluginManager.addPlugin(plugin);
        return plugin;
    }

    public void enablePlugins() {
        for (Plugin plugin : pluginManager.getPlugins()) pluginManager.enablePlugin(plugin);
        logger.info("Done! Console: <command>, join <player> [op], as <player> <command>, tab <player|console> <line>, "
                + "click <player> <slot>, use <player> <x> <y> <z> [facing], block <x> <y> <z>, stop");
    }

    /** One tick: the scheduler's due tasks, timed for the TPS. */
    public void tick() {
        long start = System.nanoTime();
        scheduler.tick();
        tickMillis = tickMillis * 0.9 + (System.nanoTime() - start) / 1e6 * 0.1;
    }

    public boolean isRunning() { return running; }

    /**
     * Only logs, disables each plug-in and clears running; players stay in the list and nothing
     * else stops, unlike Paper, which shuts the whole server down.
     */
    public void shutdown() {
        logger.info("Stopping the server");
        for (Plugin plugin : pluginManager.getPlugins()) pluginManager.disablePlugin(plugin);
        running = false;
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().replaceFirst("^/", "").split("\\s+");
        // Only the lowercased first word is looked up and the executor is called directly. This
        // stub neither registers plugin.yml aliases nor tests a command's permission, unlike
        // Paper's PluginCommand.
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || !command.getPlugin().isEnabled() || command.getExecutor() == null) {
            sender.sendMessage(Component.text("Unknown command: " + words[0]));
            return false;
        }
        try {
            return command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Command /" + commandLine + " threw", t);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
            return false;
        }
    }

    /** The completions for a command line, whose last word may be empty. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.replaceFirst("^/", "").split(" ", -1);
        if (words.length == 1) return commands.keySet().stream().filter(name -> name.startsWith(words[0])).sorted().toList();
        PluginCommand command = commands.get(words[0].toLowerCase());
        TabCompleter completer = command == null || !command.getPlugin().isEnabled() ? null : command.getTabCompleter();
        List<String> options = completer == null ? null
                : completer.onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        return options == null ? List.of() : options;
    }

    /** One console line: a command, or one of the stand-in's own (see enablePlugins). */
    public void console(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0]) {
                case "" -> { }
                case "stop" -> shutdown();
                case "join" -> join(w[1], w.length > 2 && w[2].equals("op"));
                case "as" -> {
                    String commandLine = line.trim().split("\\s+", 3)[2];
                    logger.info(w[1] + " issued server command: /" + commandLine);
                    dispatchCommand(player(w[1]), commandLine);
                }
                case "tab" -> {
                    CommandSender sender = w[1].equalsIgnoreCase("console") ? console : player(w[1]);
                    print(tabComplete(sender, line.stripLeading().split("\\s+", 3)[2]).toString());
                }
                case "click" -> click(player(w[1]), Integer.parseInt(w[2]));
                case "use" -> use(player(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]),
                        w.length > 5 ? w[5].toLowerCase() : "north");
                case "block" -> print(worlds.getFirst().getBlockAt(Integer.parseInt(w[1]), Integer.parseInt(w[2]),
                        Integer.parseInt(w[3])).getBlockData().getAsString());
                default -> dispatchCommand(console, line);
            }
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
            print("Can't do \"" + line.trim() + "\": " + (e instanceof ArrayIndexOutOfBoundsException ? "too few words" : e.getMessage()));
        }
    }

    private Player player(String name) {
        return players.stream().filter(p -> p.getName().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no player " + name + " is online"));
    }

    private void join(String name, boolean op) {
        if (players.stream().anyMatch(p -> p.getName().equals(name))) throw new IllegalArgumentException(name + " is online already");
        Player player = new Player(this, name, op, worlds.getFirst());
        players.add(player);
        logger.info(name + " joined the game" + (op ? " (op)" : ""));
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    /** The player clicks a slot of what they have open; unless a plug-in cancels it, they take the item. */
    private void click(Player player, int slot) {
        InventoryView view = player.getOpenInventory();
        if (view == null) throw new IllegalArgumentException(player.getName() + " has no menu open");
        Inventory top = view.getTopInventory();
        InventoryClickEvent event = new InventoryClickEvent(view, slot);
        pluginManager.callEvent(event);
        ItemStack item = slot >= 0 && slot < top.getSize() ? top.getItem(slot) : null;
        if (event.isCancelled() || item == null) return;
        top.setItem(slot, null);
        player.getInventory().addItem(item);
        print("[" + player.getName() + "] takes " + Player.describe(item) + " out of the menu");
    }

    /** The player, facing that way, right-clicks the top of a block with the item in hand. */
    private void use(Player player, int x, int y, int z, String facing) {
        if (!FACES.contains(facing)) throw new IllegalArgumentException("facing is north, east, south or west");
        player.setRotation(FACES.indexOf(facing) * 90f, 0);
        ItemStack item = player.getInventory().getItemInMainHand();
        pluginManager.callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, item,
                worlds.getFirst().getBlockAt(x, y, z), BlockFace.UP));
    }
}
