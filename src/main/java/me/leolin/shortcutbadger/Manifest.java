/*
 * Holds the C2D_MESSAGE permission name as a constant, keeping the net.rennovio.cardboard prefix.
 */
package me.leolin.shortcutbadger;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="net.rennovio.cardboard.permission.C2D_MESSAGE";
    }
}
