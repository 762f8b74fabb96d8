/*
 * Holds one compile-time int constant, exposed publicly as resourceId.
 */
package app.ads3;

public final class ExtraResourceIds {
    public static final int resourceId =2132017156;
}
