package availability

/** Tells which Google Play services are available. */
class ApiAvailability {
    companion object {
        /**
         * One shared instance, exposed to Java as a plain static field.
         */
        @JvmField val INSTANCE = ApiAvailability()
    }
}
