package veldevik.com.wireboard;

/**
 * Empty class with no members or behaviour of its own.
 * Declares no fields or methods, so it carries no behavior of its own.
 */
class EmptyHolder {
}
