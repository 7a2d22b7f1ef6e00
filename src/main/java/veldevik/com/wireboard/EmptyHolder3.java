package veldevik.com.wireboard;

/**
 * Declares no fields or methods, so it carries no behavior of its own.
 */
class EmptyHolder3 {

}
