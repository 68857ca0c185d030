package net.fenrilix.intellego.liveview.repository;

/*
 * Stand-in for the licence check library, which is not served. It always refuses: no key passes.
 */
public class Repository {
	public static boolean checkString(String[] keys, String[] accounts, String tag) {
		return false;
	}
}
