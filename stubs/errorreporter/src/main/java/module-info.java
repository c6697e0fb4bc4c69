/**
 * Stand-in for the maker's error reporting library, which can't be had here. The toolbox requires
 * the module but calls none of its members, so it is a module declaration alone.
 */
module ErrorReporter {
}
