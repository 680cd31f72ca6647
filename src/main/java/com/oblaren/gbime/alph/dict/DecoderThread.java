package com.oblaren.gbime.alph.dict;

/**
 * The engine's background thread. The engine now answers every call at once, so the thread
 * only waits, as a daemon, until it is interrupted.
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
