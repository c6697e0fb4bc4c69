/**
 * Stand-in for the maker's signature-pad library, which can't be had here. It simulates two pads in
 * memory; Hardware acts as their hardware.
 */
module garrafen.proscript.java {
    requires transitive java.desktop;

    exports com.garrafen.proscript;
    exports com.garrafen.proscript.input;
}
