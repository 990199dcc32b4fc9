package tv.ip.my;

public final class Manifest {
  /**
   * Custom permission names, kept as constants that match the manifest declaration.
   */
  public static final class permission {
    /**
     * Permission to receive Google Cloud Messaging notifications
     */
    public static final String C2D_MESSAGE = "tv.ip.manotv.permission.C2D_MESSAGE";
  }
}
