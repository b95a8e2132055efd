package com.pelvizo.companion.base;

/**
 * A page that follows the app's state while it is resumed. Every PelvizoFragment does so now;
 * this name stays for the pages that were written against it.
 */
public abstract class AppStateListenerFragment extends PelvizoFragment {
}
