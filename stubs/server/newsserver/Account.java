// Part of the publisher's servers stand-in (see NewsServer): the account services: registration, login, password recovery, unbind, settings pages.
package newsserver;

final class Account {

	static void routes(NewsServer s) {
	}
}
