package com.vellavel.core;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Each test gets the plug-in enabled in a fresh stand-in server folder, with its own site stand-in. */
abstract class PluginTest {
    @TempDir Path folder;
    StandIn mc;

    @BeforeEach
    void startServer() throws Exception { mc = new StandIn(folder); }

    @AfterEach
    void stopServer() { mc.close(); }
}
