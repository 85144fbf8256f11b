// Part of the publisher's servers stand-in (see NewsServer): the reader's articles and enrichments: related items, media.
package newsserver;

import java.io.File;
import java.nio.file.Files;

/**
 * The related items of an article (www.quotidiano.example/ipad_tag.php?idc=ID) are the file data/articoli/ipad_tag_ID.xml,
 * none when there is no such file; the images of related items and galleries are the PNGs of data/articoli, served at
 * /_media/NAME.png.
 */
final class Articoli {

	static void routes(NewsServer s) {
		s.route("www.quotidiano.example", "/ipad_tag.php", r -> {
			String idc = r.params.get("idc");
			File f = new File(s.data, "articoli/ipad_tag_" + idc + ".xml");
			if (idc != null && idc.matches("\\w+") && f.isFile())
				r.send(200, "application/xml", Files.readAllBytes(f.toPath()));
			else
				r.text(200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Newslist></Newslist>");
		});
		s.route(null, "/_media/*", r -> {
			String name = r.path.substring(r.path.lastIndexOf('/') + 1);
			File f = new File(s.data, "articoli/" + name);
			if (name.endsWith(".png") && !name.contains("..") && f.isFile())
				r.send(200, "image/png", Files.readAllBytes(f.toPath()));
			else
				r.text(404, "text/plain", "Not found: " + name);
		});
	}
}
