// Part of the publisher's servers stand-in (see NewsServer): the reader: timone, page PDFs, previews, geometry, enrichments, interstitial config.
package newsserver;

final class Reader {

	static void routes(NewsServer s) {
	}
}
