/**
 * Stand-in for the maker's licence library, which can't be had here. It reads licence files but,
 * without the maker's key, verifies none, so no licence is ever valid.
 */
module LicenseLib {
    exports com.garrafen.licenses;
}
