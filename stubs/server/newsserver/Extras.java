// Part of the publisher's servers stand-in (see NewsServer): the newsstand extras: ad pages, paywall pages, Edicola Italiana.
package newsserver;

final class Extras {

	static void routes(NewsServer s) {
	}
}
