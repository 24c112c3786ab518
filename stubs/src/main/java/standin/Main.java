// The stand-in Paper server's start (see README): not Paper. Run in a server folder, it loads
// plugins/*.jar, enables them, ticks every 50 ms and runs console lines until "stop".
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.Server;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        server.loadPlugins();
        server.enablePlugins();
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    String command = line;
                    server.getScheduler().runTask(null, () -> server.console(command));
                    if (command.trim().equals("stop")) return;
                }
                server.getScheduler().runTask(null, () -> server.console("stop"));
            } catch (Exception e) {
                server.getScheduler().runTask(null, () -> server.console("stop"));
            }
        }, "Console");
        input.setDaemon(true);
        input.start();
        while (server.isRunning()) {
            server.tick();
            Thread.sleep(50);
        }
        System.exit(0);
    }
}
