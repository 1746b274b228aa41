/*
 * Copies a folder tree into another one, merging with what is there, and zips a folder tree into a
 * jar; both walk the tree through list, which returns every path under the root, the root
 * included, in sorted order.
 */
package com.ibm.wdt.ant.tasks.internal;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File helpers for building update sites.
 */
public class UpdateSiteUtil {

    /**
     * Copies the contents of src into dest, merging with the folders already there.
     */
    public static void copyDirectory(final File src, final File dest) throws IOException {
        final Path source = src.toPath();
        for (Path path : list(source)) {
            // The source root relativizes to an empty path and so resolves to dest itself, which
            // the first pass then creates.
            final Path target = dest.toPath().resolve(source.relativize(path).toString());
            if (Files.isDirectory(path)) {
                Files.createDirectories(target);
            } else {
                // Files at the same place in dest are overwritten; other files already in dest
                // stay.
                Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Zips the contents of dir into jar, with entry names relative to dir.
     */
    public static void zipDirectory(final File dir, final File jar) throws IOException {
        final Path source = dir.toPath();
        try (OutputStream out = Files.newOutputStream(jar.toPath()); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Path path : list(source)) {
                // The root would give an entry with an empty name, so it is skipped.
                if (path.equals(source)) {
                    continue;
                }
                // Zip entry names use forward slashes, so the platform's separator is replaced.
                final String name = source.relativize(path).toString().replace(File.separatorChar, '/');
                if (Files.isDirectory(path)) {
                    zip.putNextEntry(new ZipEntry(name + UpdateSiteConstants.FORWARD_SLASH));
                } else {
                    zip.putNextEntry(new ZipEntry(name));
                    Files.copy(path, zip);
                }
                zip.closeEntry();
            }
        }
    }

    /**
     * Sorting puts each folder before the paths inside it, since a path sorts before any longer
     * path it prefixes, so copyDirectory creates parents before their files. The walk's stream is
     * closed because it holds open directory handles.
     */
    private static List<Path> list(final Path dir) throws IOException {
        try (Stream<Path> paths = Files.walk(dir)) {
            return paths.sorted().collect(Collectors.toList());
        }
    }
}
