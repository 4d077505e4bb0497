/*
 * Holds the C2D_MESSAGE permission name as a constant, keeping the net.rennovio.cardboard prefix.
 */
package calrovex.xperi.com.unityplugin;

public final class Manifest {
    public final static class permission {
      public final static String C2D_MESSAGE="net.rennovio.cardboard.permission.C2D_MESSAGE";
    }
}
