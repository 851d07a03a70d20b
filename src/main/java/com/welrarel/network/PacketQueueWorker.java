package com.welrarel.network;

import java.util.LinkedList;

/**
 * A FIFO of packets drained by process() on a thread of its own. wakeUp both notifies (for a
 * worker that waits on this object) and interrupts the thread (for a worker that sleeps).
 */
public abstract class PacketQueueWorker {
    protected volatile boolean stopped = false;
    private final LinkedList<byte[]> queue = new LinkedList<byte[]>();
    private volatile Thread thread;

    public abstract void process();

    public int queueSize() {
        synchronized (this.queue) {
            return this.queue.size();
        }
    }

    public byte[] takePacket(int index) {
        synchronized (this.queue) {
            return this.queue.remove(index);
        }
    }

    public void enqueue(byte[] packet) {
        synchronized (this.queue) {
            this.queue.add(packet);
        }
    }

    public void wakeUp() {
        synchronized (this) {
            notifyAll();
        }
        Thread worker = this.thread;
        if (worker != null) {
            worker.interrupt();
        }
    }

    public void start() {
        this.thread = new Thread(new Runnable() {
            @Override
            public void run() {
                process();
            }
        });
        this.thread.start();
    }

    public void stop() {
        this.stopped = true;
        wakeUp();
    }
}
