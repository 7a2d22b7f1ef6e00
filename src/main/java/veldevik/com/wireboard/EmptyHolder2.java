package veldevik.com.wireboard;

/**
 * Empty class with no members or behaviour of its own.
 */
class EmptyHolder2{
}
