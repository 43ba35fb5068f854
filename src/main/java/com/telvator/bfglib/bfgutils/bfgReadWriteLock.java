package com.telvator.bfglib.bfgutils;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Many readers or one writer. Both locks are reentrant for the thread that holds them, and a
 * writer may also take the read lock, but a reader must not ask for the write lock.
 */
public class bfgReadWriteLock {
    private final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();

    public void lockRead() {
        mLock.readLock().lock();
    }

    public void unlockRead() {
        mLock.readLock().unlock();
    }

    public void lockWrite() {
        mLock.writeLock().lock();
    }

    public void unlockWrite() {
        mLock.writeLock().unlock();
    }
}
