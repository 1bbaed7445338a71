// Stand-in for the host's start (Fabric Loader's launcher and the game's main loop, not served here):
// reads fabric.mod.json, calls the entrypoints, hands the mixin config to its plugin and runs the
// client loop on input lines from standard input.
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientWorldEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.minecraft.class_2818;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_9779;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

/**
 * Runs a text-driven client in place of the game's launcher and loop, with no window: preLaunch
 * entrypoints run first, then each mixin config's plugin is asked about every listed mixin, though
 * none is woven, then the client is built before the client entrypoints run. Each input line is
 * one command: join, tick [n], key F1-F12 or ESCAPE, click x y, scroll x y amount, unload cx cz,
 * or quit. A RuntimeException skips the line, and nothing is shown for it. Otherwise the open
 * screen is drawn at the last pointer position (-1,-1 before any click or scroll), or else the
 * last screenless tick's HUD.
 */
public final class Main {
    private final class_310 client;
    private int mouseX = -1;
    private int mouseY = -1;

    private Main(class_310 client) {
        this.client = client;
    }

    public static void main(String[] args) throws Exception {
        FabricLoader loader = FabricLoader.getInstance();
        for (String name : loader.getEntrypointClassNames("preLaunch")) {
            ((PreLaunchEntrypoint) create(name)).onPreLaunch();
        }
        for (String config : loader.getMixinConfigs()) {
            loadMixinConfig(config);
        }
        Main host = new Main(new class_310());
        for (String name : loader.getEntrypointClassNames("client")) {
            ((ClientModInitializer) create(name)).onInitializeClient();
        }
        host.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    private static Object create(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /** Creates the config's plugin and asks it about every listed mixin; nothing is woven. */
    private static void loadMixinConfig(String config) throws Exception {
        JsonObject json;
        try (Reader reader = new InputStreamReader(
                Objects.requireNonNull(Main.class.getClassLoader().getResourceAsStream(config), config),
                StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }
        String pkg = json.get("package").getAsString();
        IMixinConfigPlugin plugin = (IMixinConfigPlugin) create(json.get("plugin").getAsString());
        plugin.onLoad(pkg);
        for (String list : List.of("mixins", "client")) {
            if (!json.has(list)) {
                continue;
            }
            for (JsonElement entry : json.getAsJsonArray(list)) {
                String mixin = pkg + "." + entry.getAsString();
                Mixin annotation = Class.forName(mixin, false, Main.class.getClassLoader()).getAnnotation(Mixin.class);
                String target = annotation.value().length > 0 ? annotation.value()[0].getName() : annotation.targets()[0];
                plugin.shouldApplyMixin(target, mixin);
            }
        }
    }

    private void run(BufferedReader in) throws Exception {
        String line;
        while ((line = in.readLine()) != null) {
            String[] p = line.trim().split("\\s+");
            GuiGraphicsExtractor hud = null;
            try {
                switch (p[0]) {
                    case "" -> {
                        continue;
                    }
                    case "quit" -> {
                        return;
                    }
                    case "join" -> join();
                    case "tick" -> hud = tick(p.length > 1 ? Integer.parseInt(p[1]) : 1);
                    case "key" -> key(keyCode(p[1].toUpperCase()));
                    case "click" -> click(Integer.parseInt(p[1]), Integer.parseInt(p[2]));
                    case "scroll" -> scroll(Integer.parseInt(p[1]), Integer.parseInt(p[2]), Double.parseDouble(p[3]));
                    case "unload" -> ClientChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload((class_638) client.level,
                            new class_2818(Integer.parseInt(p[1]), Integer.parseInt(p[2])));
                    default -> throw new IllegalArgumentException("unknown event");
                }
            } catch (RuntimeException e) {
                System.out.println("? skipped '" + line + "': " + e.getMessage());
                continue;
            }
            show(hud);
        }
    }

    /** Enters a world: a player and a level exist, then the world-change event fires. */
    private void join() {
        class_746 player = new class_746();
        class_638 level = new class_638();
        client.player = player;
        client.field_1724 = player;
        client.level = level;
        ClientWorldEvents.AFTER_CLIENT_WORLD_CHANGE.invoker().afterWorldChange(client, level);
    }

    private GuiGraphicsExtractor tick(int count) {
        GuiGraphicsExtractor hud = null;
        for (int i = 0; i < count; i++) {
            client.countFrame();
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
            if (client.field_1755 == null) {
                class_332 graphics = new class_332();
                HudRenderCallback.EVENT.invoker().onHudRender(graphics, new class_9779());
                hud = graphics;
            }
        }
        return hud;
    }

    /** F1-F12 and Escape; GLFW's constants are read at compile time, so no native library loads. */
    private static int keyCode(String name) {
        if (name.equals("ESCAPE")) {
            return GLFW.GLFW_KEY_ESCAPE;
        }
        if (name.matches("F([1-9]|1[0-2])")) {
            return GLFW.GLFW_KEY_F1 + Integer.parseInt(name.substring(1)) - 1;
        }
        throw new IllegalArgumentException("unknown key " + name);
    }

    /** To the open screen when there is one, else to the key bindings. */
    private void key(int code) {
        Screen screen = client.field_1755;
        if (screen != null) {
            screen.keyPressed(new KeyEvent(code, 0, 0));
            return;
        }
        for (class_304 binding : KeyBindingHelper.bindings()) {
            if (binding.keyCode() == code) {
                binding.press();
            }
        }
    }

    private void click(int x, int y) {
        mouseX = x;
        mouseY = y;
        if (client.field_1755 != null) {
            client.field_1755.mouseClicked(x, y);
        }
    }

    private void scroll(int x, int y, double amount) {
        mouseX = x;
        mouseY = y;
        if (client.field_1755 != null) {
            client.field_1755.mouseScrolled(x, y, 0.0, amount);
        }
    }

    /** Prints what the open screen (or else the HUD of this line's ticks) drew, and the action bar. */
    private void show(GuiGraphicsExtractor hud) {
        Screen screen = client.field_1755;
        GuiGraphicsExtractor drawn = hud;
        String where = "hud";
        if (screen != null) {
            drawn = new GuiGraphicsExtractor();
            screen.extractRenderState(drawn, mouseX, mouseY, 0.0F);
            where = "screen " + screen.getClass().getSimpleName();
        }
        if (drawn != null) {
            System.out.println("[" + where + "]");
            for (GuiGraphicsExtractor.Text text : drawn.texts) {
                System.out.printf("  (%d,%d) %s%n", text.x(), text.y(), text.text().replaceAll("§.", ""));
            }
        }
        String message = client.player == null ? null : client.player.takeOverlayMessage();
        if (message != null) {
            System.out.println("[action bar] " + message.replaceAll("§.", ""));
        }
    }
}
