package mobi.valtetor.recon;

/**
 * Class for storing permissions values
 */
public final class Manifest {
    /**
     * Nested like android.Manifest.permission so the string can be referenced as
     * Manifest.permission.C2D_MESSAGE.
     */
    public static final class permission {
        public static final String C2D_MESSAGE="mobi.valtetor.recon.android.permission.C2D_MESSAGE";
    }
}
