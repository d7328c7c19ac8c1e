// Build step (run by exec-maven-plugin in generate-sources): unpacks the app's AAR dependencies,
// puts their classes on the class paths, merges their manifest entries into the app's manifest and
// links all resources with Debian's aapt, which writes R for the app and for each library package.
// Arguments: the project folder, the framework-res.apk to link against.

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class LinkResources {
    static final String APP_PACKAGE = "com.raltebex.txtapp";

    public static void main(String[] args) throws Exception {
        Path project = Paths.get(args[0]);
        Path target = project.resolve("target");
        Set<String> mainAars = readPaths(target.resolve("aars-main.txt"));
        Set<String> allAars = readPaths(target.resolve("aars-all.txt"));
        Path unpacked = target.resolve("aar");
        // Clears the folder of AARs unpacked by an earlier run, so no stale library files reach
        // the class or resource folders.
        deleteTree(unpacked);

        // aapt's -m writes R under package folders in the -J directory, and --auto-add-overlay
        // accepts resources that only a later -S folder declares.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay"));
        List<String> resDirs = new ArrayList<>(List.of("-S", project.resolve("src/main/res").toString()));
        Set<String> packages = new TreeSet<>();
        StringBuilder entries = new StringBuilder();
        // The AARs are handled in the order of aars-all.txt, so their res folders follow the app's
        // own in that order on the aapt command line.
        for (String aar : allAars) {
            Path dir = unpacked.resolve(Paths.get(aar).getFileName().toString());
            unzip(Paths.get(aar), dir, null);
            // Classes of AARs listed in aars-main.txt go to target/classes, and every other AAR
            // goes to target/test-classes.
            Path classes = target.resolve(mainAars.contains(aar) ? "classes" : "test-classes");
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs"))) {
                try (Stream<Path> libs = Files.list(dir.resolve("libs"))) {
                    libs.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
                }
            }
            // Entries under META-INF and module-info.class are left out of the class folders.
            for (Path jar : jars) unzip(jar, classes, name -> !name.startsWith("META-INF") && !name.equals("module-info.class"));

            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) {
                Path values = res.resolve("values/values.xml");
                if (Files.exists(values)) {
                    String xml = Files.readString(values);
                    // Rewrites each bare id declaration into item form, e.g. <id name="x"/>
                    // becomes <item type="id" name="x"/>, and writes the file back before aapt
                    // reads it.
                    Files.writeString(values, xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>"));
                }
                resDirs.add("-S");
                resDirs.add(res.toString());
            }
            Path manifest = dir.resolve("AndroidManifest.xml");
            if (Files.exists(manifest)) {
                String xml = Files.readString(manifest);
                Matcher pkg = Pattern.compile("package=\"([^\"]+)\"").matcher(xml);
                // A package is recorded only when its AAR has a res folder, so --extra-packages
                // names only libraries that bring resources.
                if (pkg.find() && Files.isDirectory(res)) packages.add(pkg.group(1));
                // A self-closing <application/> leaves group 1 null and adds nothing; otherwise
                // the lazy match takes the body up to the first </application>.
                Matcher app = Pattern.compile("<application[^>]*?(?:/>|>(.*?)</application>)", Pattern.DOTALL).matcher(xml);
                if (app.find() && app.group(1) != null) {
                    // Drops tools: attributes and replaces ${applicationId}, e.g.
                    // android:authorities="${applicationId}.x" becomes "com.raltebex.txtapp.x".
                    entries.append(app.group(1).replaceAll("\\s+tools:[A-Za-z]+=\"[^\"]*\"", "")
                            .replace("${applicationId}", APP_PACKAGE)).append('\n');
                }
            }
        }

        String appManifest = Files.readString(project.resolve("src/main/AndroidManifest.xml"));
        Path merged = target.resolve("AndroidManifest.xml");
        // Splices the collected library entries in front of </application> in the app's manifest;
        // the app's own source manifest is not modified.
        Files.writeString(merged, appManifest.replace("</application>", entries + "</application>"));

        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        command.addAll(List.of("-M", merged.toString(), "-I", args[1]));
        command.addAll(resDirs);
        if (Files.isDirectory(project.resolve("src/main/assets"))) {
            command.addAll(List.of("-A", project.resolve("src/main/assets").toString()));
        }
        command.addAll(List.of("-J", rDir.toString(), "-F", target.resolve("resources.ap_").toString()));
        // The app's own R is already written from the -M manifest, so its package is dropped from
        // the extra list.
        packages.remove(APP_PACKAGE);
        // TreeSet order and a ':' join give, e.g., "a.b:c.d".
        if (!packages.isEmpty()) command.addAll(List.of("--extra-packages", String.join(":", packages)));
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        // A non-zero exit fails the build with the full command in the message.
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + String.join(" ", command));
        }
    }

    static Set<String> readPaths(Path file) throws IOException {
        Set<String> paths = new LinkedHashSet<>();
        if (Files.exists(file)) {
            // Entries are split on the platform path separator and trimmed, and blanks are
            // dropped; the LinkedHashSet keeps the first occurrence of duplicates in order, and a
            // missing file gives an empty set.
            for (String p : Files.readString(file).trim().split(File.pathSeparator)) {
                if (!p.isBlank()) paths.add(p.trim());
            }
        }
        return paths;
    }

    static void unzip(Path zip, Path into, java.util.function.Predicate<String> keep) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || (keep != null && !keep.test(e.getName()))) continue;
                Path out = into.resolve(e.getName()).normalize();
                // An entry whose normalized path lands outside the target folder, e.g. "../x", is
                // skipped.
                if (!out.startsWith(into)) continue;
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each folder is already empty
            // when it is deleted.
            for (Path p : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
