package fyi.coolapps.afkwarden.license;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/** The {@code .coolapps/} folder that plugins keep their licenses in, beside the {@code plugins/} folder under the server's
 * folder, each plugin in a folder of its own, so that resetting the world or deleting the plugin's folder does not take the
 * license away. */
public final class LicenseFolder {

    /** The name of the shared folder, beside {@code plugins/} under the server's folder. */
    public static final String SHARED = ".coolapps";

    /** The file in a plugin's folder that holds the copy of its license key. */
    public static final String KEY_FILE = "license-key.properties";

    /** The note in the shared folder that tells what it is for. */
    public static final String README = "README.txt";

    private LicenseFolder() { }

    /** The plugin's folder in {@code .coolapps/}: under the parent of the data folder's parent, or, where there is none, as
     * high up as there is. It is not opened and not created here. */
    public static File of(File dataFolder, String pkgId) {
        // Made absolute so that getParentFile works even when the data folder was given as a
        // relative path.
        File own = dataFolder.getAbsoluteFile();
        File plugins = own.getParentFile();
        File server = plugins == null ? null : plugins.getParentFile();
        // For example, /srv/mc/plugins/AFKWarden gives /srv/mc/.coolapps/<pkgId>. With fewer
        // parent levels it falls back to the highest folder there is.
        File base = server != null ? server : (plugins != null ? plugins : own);
        return new File(new File(base, SHARED), pkgId);
    }

    /** Creates the plugin's folder in {@code .coolapps/} and moves the named files into it out of the data folder.
     * Returns the data folder instead when the folder cannot be written. */
    public static File prepare(File dataFolder, String pkgId, Logger log, String... names) {
        File home = of(dataFolder, pkgId);
        List<File> moved = new ArrayList<>();
        try {
            // mkdirs is only attempted when the folder is absent. A false result means it could
            // not be made.
            if (!home.isDirectory() && !home.mkdirs()) throw new IOException("it cannot be created");
            // Writing and deleting an empty probe file proves the folder is writable before any
            // license file is touched. A failure goes to the catch and keeps the data folder.
            File probe = new File(home, ".write-test");
            Files.write(probe.toPath(), new byte[0]);
            Files.delete(probe.toPath());
            // The note goes in the shared .coolapps folder itself, not in the plugin's own folder.
            readme(home.getParentFile());
            List<File> drained = new ArrayList<>();
            for (String name : names) {
                File from = new File(dataFolder, name);
                File target = new File(home, name);
                // A file already in the shared folder is never overwritten; that copy wins over
                // the one in the data folder.
                if (from.isFile() && !target.exists()) {
                    // Copied, not moved. The originals are deleted only after every copy has
                    // succeeded, so a failure midway leaves them intact.
                    Files.copy(from.toPath(), target.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
                    moved.add(target);
                    drained.add(from);
                }
            }
            // A file that cannot be deleted now, for example one held open, is deleted when the
            // JVM exits.
            for (File f : drained) if (!f.delete()) f.deleteOnExit();
            if (!moved.isEmpty()) {
                log.info("The license moved to " + shown(home) + " in the server's folder, where a world reset does not reach it.");
            }
            return home;
        } catch (IOException | RuntimeException e) {
            // Undoes the copies made so far. The originals were not yet deleted, so the license
            // stays whole in the data folder.
            for (File f : moved) if (!f.delete()) f.deleteOnExit();
            log.warning(shown(home) + " in the server's folder cannot be written (" + e.getMessage() + "): the license stays in "
                    + shown(dataFolder) + ", and deleting that folder takes it away.");
            // The returned data folder is not under .coolapps, so savedKey reads nothing from it
            // and saveKey keeps no copy there.
            return dataFolder;
        }
    }

    /** Whether the folder sits in {@code .coolapps/}. */
    public static boolean shared(File folder) {
        File parent = folder.getAbsoluteFile().getParentFile();
        // Only the parent's name is checked, not where that folder sits.
        return parent != null && SHARED.equals(parent.getName());
    }

    /** How a folder is shown to a person: its parent's name and its own. */
    public static String shown(File folder) {
        File f = folder.getAbsoluteFile();
        File parent = f.getParentFile();
        // For example, /srv/mc/.coolapps/afk shows as ".coolapps/afk/". A folder with no parent
        // shows only its own name.
        return (parent == null ? "" : parent.getName() + "/") + f.getName() + "/";
    }

    /** The license key saved in the folder, or the empty text when none is saved, it cannot be read, or the folder is not
     * in {@code .coolapps/}. */
    public static String savedKey(File folder) {
        // Outside .coolapps, no saved copy is ever read.
        if (!shared(folder)) return "";
        File file = new File(folder, KEY_FILE);
        if (!file.isFile()) return "";
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) { props.load(in); }
        catch (IOException | IllegalArgumentException ignored) { return ""; }
        // A file without a "key" entry gives the empty text.
        return props.getProperty("key", "").trim();
    }

    /** Saves a copy of {@code key} in the folder, or removes the copy when the key is empty. Returns false only when
     * that fails; a folder not in {@code .coolapps/} keeps no copy. */
    public static boolean saveKey(File folder, String key, String configFile) {
        // True, because outside .coolapps nothing is meant to be kept, so nothing has failed.
        if (!shared(folder)) return true;
        String k = key == null ? "" : key.trim();
        File file = new File(folder, KEY_FILE);
        // Skips the write when the saved copy already equals the key. For an empty key this also
        // covers the case where no file exists.
        if (k.equals(savedKey(folder)) && (k.isEmpty() || file.isFile())) return true;
        if (k.isEmpty()) {
            // True as well when there was no file to delete.
            return file.delete() || !file.exists();
        }
        Properties props = new Properties();
        props.setProperty("key", k);
        // Written to a temp file and then moved, so the old copy is replaced only by a complete
        // one.
        File tmp = new File(folder, KEY_FILE + ".tmp");
        try {
            try (OutputStream out = new FileOutputStream(tmp)) {
                props.store(out, "A copy of license.key in " + configFile
                        + ". When the plugin writes that file anew (its folder was reset), the key goes back in it. "
                        + "\"license deactivate\" removes this copy.");
            }
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            // The partial temp file is removed, or left for removal at JVM exit.
            if (!tmp.delete()) tmp.deleteOnExit();
            return false;
        }
    }

    /** Writes the note in the shared folder, unless there is one already. */
    private static void readme(File shared) throws IOException {
        File file = new File(shared, README);
        // An existing note is kept as it is, even if it was edited.
        if (file.exists()) return;
        // The platform line separator, so the note reads well in the host's usual text editor.
        String nl = System.lineSeparator();
        String text = String.join(nl,
                "Example Studio plugins (https://plugins.example/) keep their licenses here.",
                "",
                "Each plugin with a license key has its own folder: a copy of the key and what the",
                "store (Polar) last said about it, with this server's activation. It is outside the",
                "worlds and outside the plugins' own folders, so that resetting the world, or",
                "deleting a plugin's folder, does not take the license away: the plugin comes back",
                "with it, on the same activation.",
                "",
                "Keep this folder when you reset the server. To move a license to another server,",
                "run \"license deactivate\" on this one first. Deleting a plugin's folder here makes",
                "the plugin forget its license on this server, and its activation stays taken until",
                "you free it in Polar's customer portal.",
                "");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
