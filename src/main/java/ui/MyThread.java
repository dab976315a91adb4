/*
 * Thread subclass with a public lock object and a wait_until_finish that returns at once.
 */
package ui;

public class MyThread extends Thread {
    public Object semaphore = new Object();
    public synchronized void wait_until_finish() {}
}
