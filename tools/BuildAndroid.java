// The Android build steps that Maven has no plug-in for, run by exec-maven-plugin in
// generate-sources: unpack the AARs onto the class path, compile and link the resources with
// Debian's aapt2 against framework-res.apk, keep the ids of the hand-written R classes, and tell
// Robolectric where the linked resources are.
// Usage: java tools/BuildAndroid.java <basedir> <build dir> <android-all jar>

import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class BuildAndroid {

    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /** The last attr id of framework-res.apk (API 29); newer ones come from the stub package. */
    static final int LAST_FRAMEWORK_ATTR = 0x01010606;
    static final String APP = "com.jalvenia.app";

    /**
     * Set once at the start of main, before any helper runs. link, frameworkStub, inlineMacros'
     * callers and testConfig all resolve their paths against these fields, so main must assign all
     * four first.
     */
    static Path base, target, work, gen;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = Paths.get(args[1]).toAbsolutePath();
        work = target.resolve("android");
        gen = target.resolve("generated-sources/r");
        Path stamp = work.resolve("stamp");
        // When the stamp is newer than every file under these inputs, the earlier outputs are
        // reused and only test_config.properties is rewritten. A missing input path is skipped by
        // newest. The stamp is written only as the last step, so a run that stops in fail() leaves
        // no stamp, and the next run redoes everything.
        if (Files.exists(stamp) && newest(base.resolve("src/main/res"), base.resolve("src/main/AndroidManifest.xml"),
                base.resolve("src/main/java/com/jalvenia/app/R.java"), base.resolve("src/main/java/androidx/recyclerview/R.java"),
                target.resolve("aars"), base.resolve("tools")) < Files.getLastModifiedTime(stamp).toMillis()) {
            testConfig();
            return;
        }
        // Starting from empty folders matters because Files.copy below does not replace files.
        // Without it, resources from an earlier run would make the copy throw. It also keeps stale
        // generated R sources out of gen.
        deleteTree(work);
        deleteTree(gen);
        Files.createDirectories(work);

        // 1. AAR classes onto the class paths; their resources and packages kept for linking.
        Set<String> mainAars = names(target.resolve("aars/main"));
        List<Path> libZips = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        for (Path aar : list(target.resolve("aars/all"))) {
            boolean test = !mainAars.contains(aar.getFileName().toString());
            try (ZipFile z = new ZipFile(aar.toFile())) {
                Path out = target.resolve(test ? "test-classes" : "classes");
                for (ZipEntry e : Collections.list(z.entries())) {
                    String n = e.getName();
                    // Both the AAR's classes.jar and any jar under libs/ are unpacked straight
                    // into the class folder.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) unpackJar(z.getInputStream(e), out);
                }
                if (test) continue;
                String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
                Path res = work.resolve("res/" + name);
                boolean any = false;
                for (ZipEntry e : Collections.list(z.entries())) {
                    // Only entries exactly one folder deep under res/ match, for example
                    // res/values/values.xml. The group(1) folder name is then checked by tooNew.
                    Matcher q = Pattern.compile("^res/([^/]+)/([^/]+)$").matcher(e.getName());
                    if (e.isDirectory() || !q.find() || tooNew(q.group(1))) continue;
                    Path f = res.resolve(q.group(1)).resolve(q.group(2));
                    Files.createDirectories(f.getParent());
                    try (InputStream in = z.getInputStream(e)) { Files.copy(in, f); }
                    any = true;
                }
                ZipEntry rtxt = z.getEntry("R.txt");
                // A package is collected only from an AAR whose R.txt is non-empty. This happens
                // even if none of its resource files were copied. Duplicates are skipped, so each
                // package reaches --extra-packages once.
                if (rtxt != null && rtxt.getSize() > 0) {
                    try (InputStream in = z.getInputStream(z.getEntry("AndroidManifest.xml"))) {
                        Matcher p = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                        if (p.find() && !packages.contains(p.group(1))) packages.add(p.group(1));
                    }
                }
                // An AAR with no usable resources gets no compiled zip and therefore no -R
                // argument.
                if (!any) continue;
                inlineMacros(res);
                Path zip = work.resolve("compiled/" + name + ".zip");
                Files.createDirectories(zip.getParent());
                run("aapt2", "compile", "--dir", res.toString(), "-o", zip.toString());
                libZips.add(zip);
            }
        }

        // 2. The framework attrs newer than API 29 that the libraries use, with their real ids.
        Path stub = frameworkStub(Paths.get(args[2]));

        // 3. The app's resources, linked twice: once to learn the names, once with the ids pinned.
        Path appZip = work.resolve("compiled/app.zip");
        run("aapt2", "compile", "--dir", base.resolve("src/main/res").toString(), "-o", appZip.toString());
        Path ids = work.resolve("ids.txt");
        // This first link is run only for ids.txt. Its ids are not pinned, and its R sources are
        // deleted before the second link.
        link(libZips, appZip, stub, packages, ids, null);
        Map<String, String> realNames = new HashMap<>();
        for (String line : Files.readAllLines(ids)) {
            Matcher m = Pattern.compile("^" + Pattern.quote(APP) + ":(\\w+)/(\\S+) = ").matcher(line);
            // A line such as "com.jalvenia.app:style/Theme.App = 0x..." maps the key
            // "style/Theme_App" to "Theme.App". The key uses the R field spelling, where '.', ':'
            // and '-' become '_'. The value is the name aapt2 needs in the pin file.
            if (m.find()) realNames.put(m.group(1) + "/" + m.group(2).replaceAll("[.:-]", "_"), m.group(2));
        }
        Map<String, Integer> given = new LinkedHashMap<>();
        Map<String, int[]> givenArrays = new LinkedHashMap<>();
        // Both hand-written R files fill the same maps, so a "type/name" key that appears in both
        // keeps the value from the second file.
        readR(base.resolve("src/main/java/com/jalvenia/app/R.java"), given, givenArrays);
        readR(base.resolve("src/main/java/androidx/recyclerview/R.java"), given, givenArrays);
        StringBuilder pins = new StringBuilder();
        List<String> missing = new ArrayList<>();
        // Each entry becomes a pin line "com.jalvenia.app:type/RealName = 0x%08x". Every name
        // lacking in ids.txt is gathered first, so one failure lists all of them.
        for (Map.Entry<String, Integer> e : given.entrySet()) {
            String real = realNames.get(e.getKey());
            if (real == null) { missing.add(e.getKey()); continue; }
            String type = e.getKey().substring(0, e.getKey().indexOf('/'));
            pins.append(APP).append(':').append(type).append('/').append(real)
                .append(String.format(" = 0x%08x%n", e.getValue()));
        }
        if (!missing.isEmpty()) fail("resources declared in R.java but absent: " + missing);
        Path pinFile = work.resolve("pins.txt");
        Files.writeString(pinFile, pins);
        // Clearing gen again means that after the pinned link it holds only R sources produced
        // with the pinned ids.
        deleteTree(gen);
        link(libZips, appZip, stub, packages, ids, pinFile);

        // 4. Every given id kept, then the hand-written R classes replace the generated ones.
        Map<String, Integer> linked = new HashMap<>();
        Map<String, int[]> linkedArrays = new HashMap<>();
        // A name the pinned link did not emit gives null here. The equals check then fails for it,
        // the same as for a different id.
        readR(gen.resolve("com/jalvenia/app/R.java"), linked, linkedArrays);
        for (Map.Entry<String, Integer> e : given.entrySet()) {
            if (!e.getValue().equals(linked.get(e.getKey())))
                fail("id of " + e.getKey() + " lost: R.java says " + e.getValue() + ", aapt2 gave " + linked.get(e.getKey()));
        }
        // Styleable arrays are compared element by element and in order. A styleable missing from
        // the generated R also fails, since Arrays.equals with null is false.
        for (Map.Entry<String, int[]> e : givenArrays.entrySet()) {
            if (!Arrays.equals(e.getValue(), linkedArrays.get(e.getKey())))
                fail("styleable " + e.getKey() + " of the hand-written R differs from the linked attrs");
        }
        // Files.delete throws if the generated app R is missing, while the recyclerview one is
        // optional. Once these are removed, the hand-written classes in src/main/java are the only
        // R for those packages. The checks above have already shown that their ids match the
        // linked resources.
        Files.delete(gen.resolve("com/jalvenia/app/R.java"));
        Files.deleteIfExists(gen.resolve("androidx/recyclerview/R.java"));
        // The assets folder is created empty because testConfig points android_merged_assets at
        // it.
        Files.createDirectories(work.resolve("assets"));
        testConfig();
        Files.writeString(stamp, "");
    }

    /**
     * Libraries are added with -R before the app, in the sorted order of list(). Both the real
     * framework and the stub "android" package are passed with -I, so attrs above
     * LAST_FRAMEWORK_ATTR also resolve. Each call overwrites resources.ap_ and ids.txt. With pins,
     * --stable-ids tells aapt2 to keep the ids it lists.
     */
    static void link(List<Path> libs, Path app, Path stub, List<String> packages, Path ids, Path pins) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("aapt2", "link", "-I", FRAMEWORK, "-I", stub.toString(),
                "--manifest", base.resolve("src/main/AndroidManifest.xml").toString(), "--auto-add-overlay",
                "-o", work.resolve("resources.ap_").toString(), "--java", gen.toString(), "--emit-ids", ids.toString()));
        for (Path l : libs) { cmd.add("-R"); cmd.add(l.toString()); }
        cmd.add("-R"); cmd.add(app.toString());
        List<String> extra = new ArrayList<>(packages);
        // APP is taken out of the extra packages. The remaining packages are joined with ':' into
        // the single --extra-packages value.
        extra.remove(APP);
        if (!extra.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", extra)); }
        if (pins != null) { cmd.add("--stable-ids"); cmd.add(pins.toString()); }
        run(cmd.toArray(new String[0]));
    }

    /** A tiny "android" package declaring the framework attrs above API 29 with their real ids. */
    static Path frameworkStub(Path androidAll) throws Exception {
        StringBuilder xml = new StringBuilder("<resources>\n");
        // The parent loader is null, so android.R$attr comes only from the android-all jar and not
        // from this JVM's class path. Class.forName is called with initialize false.
        try (URLClassLoader cl = new URLClassLoader(new URL[]{androidAll.toUri().toURL()}, null)) {
            for (Field f : Class.forName("android.R$attr", false, cl).getFields()) {
                if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class) continue;
                int id = f.getInt(null);
                // The ids are kept only if they are above LAST_FRAMEWORK_ATTR and have the same
                // top 16 bits as it. For example, 0x01010606 >>> 16 is 0x0101. Each kept field
                // gets an <attr> plus a <public> entry that fixes its id.
                if (id > LAST_FRAMEWORK_ATTR && (id >>> 16) == 0x0101) {
                    xml.append("<attr name=\"").append(f.getName()).append("\"/>")
                       .append(String.format("<public type=\"attr\" name=\"%s\" id=\"0x%08x\"/>%n", f.getName(), id));
                }
            }
        }
        xml.append("</resources>\n");
        Path dir = work.resolve("stub");
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("res/values/attrs.xml"), xml);
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        run("aapt2", "compile", "--dir", dir.resolve("res").toString(), "-o", dir.resolve("res.zip").toString());
        Path apk = dir.resolve("stub.apk");
        // -x links the stub with the framework package id, matching the 0x01 prefix of the pinned
        // attr ids.
        run("aapt2", "link", "-x", "--manifest", dir.resolve("AndroidManifest.xml").toString(),
                dir.resolve("res.zip").toString(), "-o", apk.toString());
        return apk;
    }

    /** Resource folders qualified -v30 and up need a newer framework than aapt2's. */
    static boolean tooNew(String dir) {
        // Only the first "-v<digits>" counts. "values-v31" gives 31 and is skipped, "layout-v21"
        // is kept, and "values" has no match and is kept.
        Matcher m = Pattern.compile("-v(\\d+)").matcher(dir);
        return m.find() && Integer.parseInt(m.group(1)) >= 30;
    }

    /** aapt2 2.19 knows no &lt;macro&gt;: each @macro/x becomes its value, the definitions go. */
    static void inlineMacros(Path res) throws IOException {
        // Definitions are gathered from every xml of this one library before any use is replaced.
        // A macro defined in one file can therefore be used in another. A body containing '<' does
        // not match def and stays as is.
        Map<String, String> macros = new HashMap<>();
        Pattern def = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
        List<Path> xmls;
        try (Stream<Path> s = Files.walk(res)) { xmls = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList()); }
        for (Path p : xmls) {
            Matcher m = def.matcher(Files.readString(p));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        if (macros.isEmpty()) return;
        Pattern use = Pattern.compile("@macro/([\\w.]+)");
        for (Path p : xmls) {
            String s = Files.readString(p), t = def.matcher(s).replaceAll("");
            // Up to five rounds resolve macros whose value names another macro, as in @macro/a →
            // @macro/b → text. An unknown name is left unchanged, which keeps find() true, so such
            // a file always runs all five rounds.
            for (int i = 0; i < 5 && use.matcher(t).find(); i++) {
                t = use.matcher(t).replaceAll(r -> Matcher.quoteReplacement(macros.getOrDefault(r.group(1), r.group())));
            }
            if (!t.equals(s)) Files.writeString(p, t);
        }
    }

    /** The int fields ("type/name") and int[] styleables of an R source, hand-written or generated. */
    static void readR(Path file, Map<String, Integer> ints, Map<String, int[]> arrays) throws IOException {
        // group(1) tracks the innermost class seen so far, so every later int field is filed under
        // that class name, as in "id/title". Values are decoded as long and narrowed to int. Hex
        // or decimal both work, and a hex id above Integer.MAX_VALUE wraps to its negative int.
        String type = null;
        Matcher m = Pattern.compile("class (\\w+)\\s*\\{|static (?:final )?int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|-?\\d+);"
                + "|static (?:final )?int\\[\\] (\\w+)\\s*=\\s*\\{([^}]*)\\}").matcher(Files.readString(file));
        while (m.find()) {
            if (m.group(1) != null) type = m.group(1);
            // A styleable's int fields are indices into its array, not resource ids.
            else if (m.group(2) != null && !"styleable".equals(type)) ints.put(type + "/" + m.group(2), (int) Long.decode(m.group(3)).longValue());
            else if (m.group(4) != null) {
                // Styleable arrays are keyed by field name alone, without a type prefix. An empty
                // initializer gives an empty array.
                arrays.put(m.group(4), Arrays.stream(m.group(5).split(",")).map(String::trim).filter(x -> !x.isEmpty())
                        .mapToInt(x -> (int) Long.decode(x).longValue()).toArray());
            }
        }
    }

    /** Robolectric reads the linked resources from this file on the test class path. */
    static void testConfig() throws IOException {
        Path f = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(f.getParent());
        Files.writeString(f, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + work.resolve("resources.ap_") + "\n"
                + "android_merged_assets=" + work.resolve("assets") + "\n"
                + "android_custom_package=" + APP + "\n");
    }

    static void unpackJar(InputStream jar, Path out) throws IOException {
        ZipInputStream z = new ZipInputStream(jar);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            String n = e.getName();
            // Signature and manifest files under META-INF/ are dropped, but service registrations
            // are kept. The && binds tighter than ||, so any directory entry is skipped too.
            if (e.isDirectory() || n.startsWith("META-INF/") && !n.startsWith("META-INF/services/")) continue;
            Path f = out.resolve(n);
            Files.createDirectories(f.getParent());
            if (n.startsWith("META-INF/services/")) {
                // Service files are appended, with a newline after each, rather than replaced.
                // When several jars register the same service interface, every line survives.
                // Other files are overwritten, so the last jar unpacked wins.
                Files.write(f, z.readAllBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                Files.write(f, "\n".getBytes(), StandardOpenOption.APPEND);
            } else Files.copy(z, f, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The merged output is read to the end before waitFor. This keeps a talkative aapt2 from
        // blocking on a full pipe. On failure the command is cut to 300 characters ahead of that
        // output.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) fail(String.join(" ", cmd).substring(0, Math.min(300, String.join(" ", cmd).length())) + "\n" + out);
    }

    static void fail(String why) {
        System.err.println("BuildAndroid: " + why);
        // The non-zero exit status is what fails the build step. No caller continues after fail,
        // since it exits the JVM.
        System.exit(1);
    }

    static List<Path> list(Path dir) throws IOException {
        // A missing folder gives an empty list. Sorting keeps the AAR order, and with it the -R
        // order, the same on every run.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) { return s.sorted().collect(Collectors.toList()); }
    }

    static Set<String> names(Path dir) throws IOException {
        Set<String> n = new HashSet<>();
        for (Path p : list(dir)) n.add(p.getFileName().toString());
        return n;
    }

    static long newest(Path... paths) throws IOException {
        // Files.walk includes each start path itself. If none of the paths exist, the result is 0,
        // which is always older than an existing stamp.
        long t = 0;
        for (Path p : paths) {
            if (!Files.exists(p)) continue;
            try (Stream<Path> s = Files.walk(p)) {
                for (Path f : (Iterable<Path>) s::iterator) t = Math.max(t, Files.getLastModifiedTime(f).toMillis());
            }
        }
        return t;
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Paths are deleted in reverse sorted order, so each file and subfolder goes before
            // the folder that holds it.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
