/*
 * Binds six native string getters, each given a package name, to the "secrets" library loaded on
 * Secrets' first initialization.
 */
package zoo.servicesvp.app

class Secrets {
    companion object {
        init {
            // A missing library throws UnsatisfiedLinkError here.
            System.loadLibrary("secrets")
        }
    }

    external fun getFiDiugUj(packageName: String): String
    external fun getnaRWrpkO(packageName: String): String
    external fun getNvpgFIVJ(packageName: String): String
    external fun getvDsdABcG(packageName: String): String
    external fun getYjNYHqCn(packageName: String): String
    external fun getOdAcQaLV(packageName: String): String
}
