/*
 * Runnable that calls flushPendingSync on the BigKeyboardService given at construction.
 */
package veldevik.com.wireboard;

class KeyboardRunnable implements Runnable {
    final BigKeyboardService service;
    KeyboardRunnable(BigKeyboardService service){
        this.service=service;
    }
    @Override
    public void run() {
        service.flushPendingSync();
    }
}
