package veldevik.com.wireboard;

class EmptyHolder {
}
