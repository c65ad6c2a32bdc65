package com.pribezo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** The mod running in the stand-in launcher, as stubs/start starts it, with lines typed into it. */
public final class Session {
    private final Process process;
    private final Writer input;
    private final BufferedReader output;

    private Session(Process process) {
        this.process = process;
        this.input = new OutputStreamWriter(process.getOutputStream());
        this.output = new BufferedReader(new InputStreamReader(process.getInputStream()));
    }

    public static Session start(Path gameDir, String options) throws IOException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "launcher.Launcher", gameDir.toString()));
        if (!options.isEmpty()) command.addAll(List.of(options.split(" ")));
        return new Session(new ProcessBuilder(command).redirectErrorStream(true).start());
    }

    /** Starts the game, types the lines, and returns all it printed until it ended. */
    public static String run(Path gameDir, String options, String... lines) throws IOException, InterruptedException {
        return start(gameDir, options).type(lines).finish();
    }

    public Session type(String... lines) throws IOException {
        input.write(String.join("\n", lines) + "\n");
        input.flush();
        return this;
    }

    /** What the game prints up to and including the first line that holds the text. */
    public String readUntil(String text) throws IOException {
        StringBuilder read = new StringBuilder();
        for (String line = output.readLine(); line != null; line = output.readLine()) {
            read.append(line).append('\n');
            if (line.contains(text)) break;
        }
        return read.toString();
    }

    /** Ends the input, as the player quitting, and returns what the game printed until it ended. */
    public String finish() throws IOException, InterruptedException {
        input.close();
        String rest = output.lines().map(line -> line + "\n").collect(Collectors.joining());
        process.waitFor();
        return rest;
    }

    /** The printed lines that start with the prefix, in order. */
    public static List<String> lines(String out, String prefix) {
        return out.lines().filter(line -> line.startsWith(prefix)).toList();
    }

    /** Writes the mod's config file before the game starts; keys left out get their defaults. */
    public static void config(Path gameDir, String toml) throws IOException {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/pribezo-client.toml"), toml);
    }

    /** Writes a shader source file for the `shaders` line. */
    public static Path shader(Path dir, String source) throws IOException {
        return Files.writeString(dir.resolve("shader.fsh"), source);
    }
}
