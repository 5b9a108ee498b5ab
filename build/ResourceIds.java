/*
 * Parses R.java into one map of "type/name" ids, matches every resource under src/main/res against
 * it to write public.xml, then has aapt package both resource dirs. Keys matched to a defined
 * resource are removed from the map, so the last loop sees only the R.id entries that no res file
 * defines.
 */
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Build step for the app's resources (args: project dir, build dir).
 * R.java of the app is kept as it is, so every resource under src/main/res is pinned to the id R.java gives it
 * (a generated values/public.xml, with every R.id declared as an item); then aapt packs the resources into
 * target/mmt.ap_ and Robolectric's test_config.properties points at it.
 */
public class ResourceIds {

	private static final Pattern CLASS = Pattern.compile("class (\\w+)");
	/**
	 * Only plain int fields with decimal values match, so int[] styleable arrays and values
	 * written in hex are not read.
	 */
	private static final Pattern FIELD = Pattern.compile("int (\\w+) = (\\d+);");
	/**
	 * Group 3 is the rest of the opening tag, and it ends in "/" for a self-closing entry.
	 */
	private static final Pattern VALUE = Pattern.compile(
			"<(string-array|integer-array|string|color|dimen|style|array|bool|integer|attr|item)\\b[^>]*?name=\"([^\"]+)\"([^>]*)>");
	private static final Pattern ITEM_TYPE = Pattern.compile("type=\"(\\w+)\"");

	public static void main(String[] args) throws Exception {
		Path base = Paths.get(args[0]);
		Path target = Paths.get(args[1]);
		Path res = base.resolve("src/main/res");
		Path manifest = base.resolve("src/main/AndroidManifest.xml");

		Map<String, Long> ids = new LinkedHashMap<>();
		String type = null;
		for (String line : Files.readAllLines(base.resolve("src/main/java/com/ralvavo/mmt/R.java"))) {
			Matcher c = CLASS.matcher(line);
			if (c.find()) type = c.group(1);
			Matcher f = FIELD.matcher(line);
			// Styleable fields index attributes inside a styleable and are not resource ids.
			if (f.find() && !"styleable".equals(type)) ids.put(type + "/" + f.group(1), Long.parseLong(f.group(2)));
		}

		// Sorted and without duplicates, so a string defined in both values and values-land yields
		// one key.
		TreeSet<String> defined = new TreeSet<>();
		try (Stream<Path> files = Files.walk(res)) {
			for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				String dir = p.getParent().getFileName().toString().split("-")[0];
				String name = p.getFileName().toString();
				if (dir.equals("values")) {
					Matcher m = VALUE.matcher(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
					while (m.find()) {
						String kind = m.group(1);
						if (kind.equals("item")) {
							Matcher t = ITEM_TYPE.matcher(m.group(0));
							if (!t.find()) continue; // an item inside a style or an array
							kind = t.group(1);
						}
						if (kind.endsWith("array")) kind = "array";
						// For example <attr name="android:textSize"/>, or <attr name="x"/> with no
						// format, is skipped, while <attr name="x" format="color"/> is kept.
						if (kind.equals("attr") && (m.group(2).contains(":") || m.group(3).trim().endsWith("/") && !m.group(0).contains("format"))) continue; // an attr used by a styleable
						defined.add(kind + "/" + m.group(2));
					}
				} else {
					// Everything before the first dot names the resource, so "bg.9.png" in
					// drawable-hdpi gives "drawable/bg".
					defined.add(dir + "/" + name.substring(0, name.indexOf('.')));
				}
			}
		}

		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
		for (Map.Entry<String, Long> e : ids.entrySet()) {
			if (e.getKey().startsWith("id/")) xml.append("\t<item type=\"id\" name=\"").append(e.getKey().substring(3)).append("\"/>\n");
		}
		for (String key : defined) {
			String[] tn = key.split("/");
			// R.java turns dots into underscores, so style "Theme.App" is looked up as
			// "style/Theme_App" while public.xml keeps the dotted name.
			Long id = ids.get(tn[0] + "/" + tn[1].replace('.', '_'));
			if (id == null) throw new IllegalStateException("resource not in R.java: " + key);
			// Removing the key keeps the last loop from writing a second public entry for an id
			// defined in a values file.
			ids.remove(tn[0] + "/" + tn[1].replace('.', '_'));
			xml.append(String.format("\t<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", tn[0], tn[1], id));
		}
		for (Map.Entry<String, Long> e : ids.entrySet()) {
			if (e.getKey().startsWith("id/")) xml.append(String.format("\t<public type=\"id\" name=\"%s\" id=\"0x%08x\"/>%n", e.getKey().substring(3), e.getValue()));
		}
		xml.append("</resources>\n");
		Path values = target.resolve("res-ids/values");
		Files.createDirectories(values);
		Files.write(values.resolve("public.xml"), xml.toString().getBytes(StandardCharsets.UTF_8));

		Path apk = target.resolve("mmt.ap_");
		// --auto-add-overlay lets resources found in only one of the two dirs be added; -I
		// supplies the framework resources that android: references resolve against.
		Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.toString(),
				"-S", target.resolve("res-ids").toString(), "-S", res.toString(), "--auto-add-overlay",
				"-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.toString()).inheritIO().start();
		// waitFor blocks until aapt exits, and any nonzero exit stops the build here.
		if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

		Path config = target.resolve("test-classes/com/android/tools");
		Files.createDirectories(config);
		Files.write(config.resolve("test_config.properties"), ("android_resource_apk=" + apk.toAbsolutePath()
				+ "\nandroid_merged_manifest=" + manifest.toAbsolutePath()
				+ "\nandroid_custom_package=com.ralvavo.mmt\n").getBytes(StandardCharsets.UTF_8));
	}
}
