// Build step run by Maven (exec-maven-plugin) in generate-sources: unpacks the AARs that
// maven-dependency-plugin copied to target/aars, puts their classes on the class path, makes
// their resources readable by Debian's aapt v1, runs aapt over the app's and the AARs' resources
// (R.java with final ids, and the resource apk Robolectric loads), and writes one small R per
// library package that hands on to the app's R.
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PrepareResources {
    /**
     * Package of the app's own R. An AAR whose manifest declares this same package gets no
     * forwarding R, since that R.java would be written over the app's own file.
     */
    static final String APP_PACKAGE = "com.belrono.wwallpro";

    public static void main(String[] args) throws Exception {
        // Arguments, in order: the project directory holding src/main, the build output directory,
        // and the framework resource jar that aapt gets with -I. Fewer than three arguments throws
        // ArrayIndexOutOfBoundsException.
        Path base = Path.of(args[0]);
        Path target = Path.of(args[1]);
        String frameworkRes = args[2];
        Path classes = target.resolve("classes");
        Path unpacked = target.resolve("aar");
        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(classes);
        // Emptied on each run so that the R.java of a library package that is no longer present
        // does not stay behind and get compiled.
        deleteTree(gen);
        Files.createDirectories(gen);

        List<Path> resDirs = new ArrayList<>();
        Set<String> ids = new TreeSet<>();
        Set<String> libraryPackages = new TreeSet<>();
        List<Path> aars;
        try (Stream<Path> s = Files.list(target.resolve("aars"))) {
            // Sorted so that the AARs keep the same order on every run. With them, so do the -S
            // order given to aapt and the order in which jars overwrite each other in classes.
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
        for (Path aar : aars) {
            // Each AAR is unpacked into its own directory, for example target/aars/foo-1.0.aar
            // into target/aar/foo-1.0.
            Path dir = unpacked.resolve(aar.getFileName().toString().replace(".aar", ""));
            // Unpacked afresh each time because fixResource rewrites the extracted XML in place.
            deleteTree(dir);
            unzip(Files.newInputStream(aar), dir, null);
            // classes.jar and the jars in libs go into target/classes, leaving out META-INF/ so
            // that jar manifests and signature files are not copied. A class found in two jars
            // keeps the copy written last.
            for (Path jar : jarsOf(dir)) unzip(Files.newInputStream(jar), classes, "META-INF/");
            // Takes the first package attribute in the manifest text. An AAR without
            // AndroidManifest.xml makes readString throw, which stops the build.
            Matcher pkg = Pattern.compile("package=\"([^\"]+)\"")
                    .matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            // The TreeSet drops a package that several AARs share, so each package gets only one
            // R.
            if (pkg.find() && !pkg.group(1).equals(APP_PACKAGE)) libraryPackages.add(pkg.group(1));
            Path res = dir.resolve("res");
            // An AAR without res keeps its package in libraryPackages, so it still gets a
            // forwarding R.
            if (!Files.isDirectory(res)) continue;
            resDirs.add(res);
            try (Stream<Path> s = Files.walk(res)) {
                for (Path xml : s.filter(p -> p.toString().endsWith(".xml")).toList()) fixResource(xml, ids);
            }
        }
        // Each @+id name found in any AAR XML gets one id item here, in sorted order. With no
        // names the file is still a valid, empty resources element.
        Path idValues = target.resolve("aar-ids/values");
        Files.createDirectories(idValues);
        StringBuilder idXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String id : ids) idXml.append("    <item type=\"id\" name=\"").append(id).append("\"/>\n");
        Files.writeString(idValues.resolve("ids.xml"), idXml.append("</resources>\n"));

        // -m puts R.java under a directory path made from the manifest package. --auto-add-overlay
        // lets later -S directories add resources the first one lacks. The app's res is the first
        // -S, and aapt ranks it above later ones when names clash.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", frameworkRes,
                "-S", base.resolve("src/main/res").toString()));
        for (Path res : resDirs) {
            aapt.add("-S");
            aapt.add(res.toString());
        }
        // The parent aar-ids is passed because -S takes a res root that holds values/, not the
        // values directory itself.
        aapt.addAll(List.of("-S", idValues.getParent().toString(), "-J", gen.toString(),
                "-F", target.resolve("wwallpro.ap_").toString()));
        // inheritIO sends aapt's messages to the build log. Any nonzero exit fails the build
        // before R.java is read.
        Process process = new ProcessBuilder(aapt).inheritIO().start();
        if (process.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // The libraries' R classes extend the app's nested classes, so those may not be final.
        Path appR = gen.resolve(APP_PACKAGE.replace('.', '/')).resolve("R.java");
        String r = Files.readString(appR).replace("public static final class", "public static class");
        Files.writeString(appR, r);
        List<String> kinds = new ArrayList<>();
        // Collects the nested class names, such as id or layout, from the text as just rewritten,
        // where each one now reads public static class.
        Matcher kind = Pattern.compile("public static class (\\w+)").matcher(r);
        while (kind.find()) kinds.add(kind.group(1));
        for (String p : libraryPackages) {
            // Each library R holds one empty final subclass for each nested class of the app's R.
            // A library's R.id.x then reads the static field it inherits from the app's R.id.
            StringBuilder lib = new StringBuilder("package " + p + ";\n\npublic final class R {\n");
            for (String k : kinds)
                lib.append("    public static final class ").append(k).append(" extends ")
                        .append(APP_PACKAGE).append(".R.").append(k).append(" {}\n");
            Path out = gen.resolve(p.replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, lib.append("}\n"));
        }
    }

    /** Rewrites what aapt v1 rejects in newer AARs, and collects the ids their layouts declare. */
    static void fixResource(Path xml, Set<String> ids) throws IOException {
        String text = Files.readString(xml);
        // For example, <id name="foo"/> becomes <item type="id" name="foo"/>, and <attr
        // name="android:textColor" format="color"/> loses its format attribute, whichever of the
        // two attributes comes first.
        String fixed = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                .replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1");
        // Only files that actually changed are written back.
        if (!fixed.equals(text)) Files.writeString(xml, fixed);
        // Scans every XML under res, not only layouts; for example, @+id/title adds the name
        // title.
        Matcher id = Pattern.compile("@\\+id/(\\w+)").matcher(fixed);
        while (id.find()) ids.add(id.group(1));
    }

    /**
     * Returns classes.jar first, then the jars in libs in the unsorted order Files.list gives.
     * Either may be absent, and with neither present the list is empty.
     */
    static List<Path> jarsOf(Path dir) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        Path libs = dir.resolve("libs");
        if (Files.isDirectory(libs)) {
            try (Stream<Path> s = Files.list(libs)) {
                s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        return jars;
    }

    static void unzip(InputStream in, Path dest, String skipPrefix) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // With a null skipPrefix, every entry is kept.
                if (skipPrefix != null && e.getName().startsWith(skipPrefix)) continue;
                Path out = dest.resolve(e.getName()).normalize();
                // An entry whose normalized path points outside dest, such as one containing ../,
                // is skipped.
                if (!out.startsWith(dest)) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    // Copies only the current entry's bytes. REPLACE_EXISTING lets a later jar
                    // overwrite a file that an earlier jar wrote.
                    Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse lexicographic order puts a/b before a, so each directory is already empty
            // when it is deleted. A missing dir returns at once.
            for (Path p : s.sorted((a, b) -> b.compareTo(a)).toList()) Files.delete(p);
        }
    }
}
