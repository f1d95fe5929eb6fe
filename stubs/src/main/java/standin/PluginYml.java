package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.PluginDescriptionFile;

/** Stand-in server: reads a plug-in's plugin.yml from its jar or classes directory. */
public final class PluginYml {

    private PluginYml() {
    }

    /** The plugin.yml of a plug-in jar or classes directory. */
    public static PluginDescriptionFile read(Path jarOrDir) throws IOException {
        try {
            if (Files.isDirectory(jarOrDir)) {
                Path f = jarOrDir.resolve("plugin.yml");
                if (!Files.exists(f)) {
                    throw new IOException("no plugin.yml in " + jarOrDir);
                }
                try (InputStream in = Files.newInputStream(f)) {
                    return new PluginDescriptionFile(in);
                }
            }
            try (JarFile jar = new JarFile(jarOrDir.toFile())) {
                ZipEntry e = jar.getEntry("plugin.yml");
                if (e == null) {
                    throw new IOException("no plugin.yml in " + jarOrDir);
                }
                try (InputStream in = jar.getInputStream(e)) {
                    return new PluginDescriptionFile(in);
                }
            }
        } catch (InvalidDescriptionException e) {
            throw new IOException("invalid plugin.yml in " + jarOrDir + ": " + e.getMessage(), e);
        }
    }
}
