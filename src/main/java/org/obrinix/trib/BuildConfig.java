package org.obrinix.trib;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
