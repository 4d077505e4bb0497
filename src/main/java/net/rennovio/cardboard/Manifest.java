package net.rennovio.cardboard;

public final class Manifest {
    public static final class permission {
        /**
         * Permission name uses the net.rennovio.cardboard prefix, matching this package.
         */
        public static final String C2D_MESSAGE="net.rennovio.cardboard.permission.C2D_MESSAGE";
    }
}
