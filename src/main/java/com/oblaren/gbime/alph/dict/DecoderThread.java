package com.oblaren.gbime.alph.dict;

/**
 * The engine's background thread, started once by InputEngine.initEngine. The engine answers
 * each call on the caller's thread, so this thread has no work of its own: it waits, as a daemon,
 * until it is interrupted.
 */
public class DecoderThread extends Thread {

    public DecoderThread() {
        super("GBDecoderService");
        setDaemon(true);
    }

    @Override
    public void run() {
        synchronized (this) {
            try {
                while (!isInterrupted()) {
                    wait();
                }
            } catch (InterruptedException e) {
                // asked to stop
            }
        }
    }
}
